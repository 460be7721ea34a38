/* Stand-in for Samsung IAP's PurchaseVo (com.samsung.android.sdk.iap.lib.vo), for builds and tests without Galaxy Store. */
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo extends BaseVo {

    public PurchaseVo(String jsonString) {
        super(jsonString);
    }

    public String getPaymentId() {
        return json.optString("mPaymentId");
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }

    public String getPassThroughParam() {
        return json.optString("mPassThroughParam");
    }
}
