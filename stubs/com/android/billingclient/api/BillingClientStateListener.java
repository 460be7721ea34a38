/* Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient.api), for builds and tests without Play. */
package com.android.billingclient.api;

/**
 * This listener lacks onBillingServiceDisconnected, which the real listener also declares.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
}
