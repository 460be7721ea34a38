/* Stand-in for ONE store IAP's IapResult (com.onestore.iap.api), for builds and tests without ONE store. */
package com.onestore.iap.api;

public enum IapResult {
    /**
     * Only three results exist here; ONE store defines many more.
     */
    RESULT_OK(0, "success"),
    RESULT_ITEM_NOT_OWNED(8, "item not owned"),
    RESULT_SECURITY_ERROR(12, "signature of purchase is invalid");

    private final int code;
    private final String description;

    IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
