/*
 * Two outcomes of closing: onClose with no data, or onNext carrying a payload string.
 */
package io.lorrerel.common;

public interface LorreRelAppCloseListener {
    void onClose();
    void onNext(String payload);
}
