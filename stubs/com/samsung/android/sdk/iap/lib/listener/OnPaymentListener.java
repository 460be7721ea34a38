/* Stand-in for Samsung IAP's OnPaymentListener (com.samsung.android.sdk.iap.lib.listener), for builds and tests without Galaxy Store. */
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

public interface OnPaymentListener {
    void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo);
}
