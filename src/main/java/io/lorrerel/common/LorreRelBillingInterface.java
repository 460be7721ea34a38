/*
 * Common contract of the store billing classes: teardown, activity results, item details, starting
 * a purchase, the in-progress flag and owned-purchase queries.
 */
package io.lorrerel.common;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface LorreRelBillingInterface {
    void onDestroy();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    LorreRelPurchaseDetailList getDetails();
    void purchase(@NonNull String itemId, @Nullable String uniqueId, @Nullable String itemName, @Nullable String itemPrice, @Nullable String subscription);
    boolean isBilling();
    void queryPurchases();
}
