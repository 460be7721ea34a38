/*
 * Receives a purchase's outcome: success with details, an error, or cancellation.
 */
package io.lorrerel.common;

public interface LorreRelPurchaseListener {
    void onSuccess(LorreRelPurchaseInfo info);
    void onFailure(LorreRelError error);
    void onCancel();
}
