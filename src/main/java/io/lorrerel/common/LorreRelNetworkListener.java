/*
 * Receives a GraphQL call's data or its LorreRelError, on the main thread.
 */
package io.lorrerel.common;

public interface LorreRelNetworkListener<T> {
    void onSuccess(T data);
    void onFailure(LorreRelError error);
}
