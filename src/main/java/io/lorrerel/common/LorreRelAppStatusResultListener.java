/*
 * Adds the outcome of the status check itself to the notice callbacks: success, or failure with an
 * error.
 */
package io.lorrerel.common;

public interface LorreRelAppStatusResultListener extends LorreRelAppStatusListener {
    void onSuccess();
    void onFailure(LorreRelError error);
}
