/* Stand-in for Samsung IAP's ConsumeVo (com.samsung.android.sdk.iap.lib.vo), for builds and tests without Galaxy Store. */
package com.samsung.android.sdk.iap.lib.vo;

public class ConsumeVo {

    private final String statusCode;

    public ConsumeVo(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
