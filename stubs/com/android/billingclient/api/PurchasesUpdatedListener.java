/* Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient.api), for builds and tests without Play. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
