/*
 * Receives a REST call's result, such as a response body, or a LorreRelError.
 */
package io.lorrerel.common;

public interface LorreRelListener<T> {
    void onSuccess(T result);
    void onFailure(LorreRelError error);
}
