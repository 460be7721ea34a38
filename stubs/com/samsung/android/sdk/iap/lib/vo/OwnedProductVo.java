/* Stand-in for Samsung IAP's OwnedProductVo (com.samsung.android.sdk.iap.lib.vo), for builds and tests without Galaxy Store. */
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends BaseVo {

    public OwnedProductVo(String jsonString) {
        super(jsonString);
    }
}
