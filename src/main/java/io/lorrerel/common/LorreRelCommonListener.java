/*
 * Reports that an action finished with no result, or failed with a LorreRelError.
 */
package io.lorrerel.common;

public interface LorreRelCommonListener {
    void onSuccess();
    void onFailure(LorreRelError error);
}
