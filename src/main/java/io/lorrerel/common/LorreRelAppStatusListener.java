/*
 * Receives a server notice from setup: maintenance or a needed update, each carrying its status.
 */
package io.lorrerel.common;

public interface LorreRelAppStatusListener {
    void onMainternance(LorreRelAppStatus status);
    void onNeedUpdate(LorreRelAppStatus status);
}
