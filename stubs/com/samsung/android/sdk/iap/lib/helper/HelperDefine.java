/* Stand-in for Samsung IAP's HelperDefine (com.samsung.android.sdk.iap.lib.helper), for builds and tests without Galaxy Store. */
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {

    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;

    public enum OperationMode {
        OPERATION_MODE_TEST,
        OPERATION_MODE_PRODUCTION
    }
}
