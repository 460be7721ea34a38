/* Stand-in for Samsung IAP's ProductVo (com.samsung.android.sdk.iap.lib.vo), for builds and tests without Galaxy Store. */
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo extends BaseVo {

    public ProductVo(String jsonString) {
        super(jsonString);
    }
}
