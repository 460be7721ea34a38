/*
 * Wraps a Play Billing client for in-app products. The constructor builds the client with this
 * object as its purchases listener and starts connecting at once. The connection answer is kept in
 * billingClientResponseCode and reported either as setup finished or as an error. Purchases from a
 * purchase flow and from queryPurchases both pass through onPurchasesUpdated, which filters them
 * through verified before the listener sees them. queryPurchasesOnCharge instead returns the
 * filtered list to its caller. Consuming reports back through onConsumeFinished with the purchase
 * and the response code, and destroy ends the connection.
 */
package io.lorrerel.billing;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import io.lorrerel.common.LorreRelLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Connects the Play Billing client and passes its answers on. Only purchases whose signature
 * verifies against the public key from the server are handed on; any other response code goes to
 * onBillingError.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(Purchase purchase, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
        void onBillingError(int errCode);
    }

    private final Activity activity;
    private final String publicKey;
    private final BillingUpdatesListener listener;
    private final BillingClient billingClient;
    /**
     * Stays SERVICE_DISCONNECTED until the connection answers, so a caller can check
     * getBillingClientResponseCode before querying or buying.
     */
    private int billingClientResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;

    public BillingManager(Activity activity, String publicKey, BillingUpdatesListener listener) {
        this.activity = activity;
        this.publicKey = publicKey;
        this.listener = listener;
        this.billingClient = BillingClient.newBuilder(activity).setListener(this).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                LorreRelLog.d("onBillingSetupFinished - " + responseCode);
                // Stored before the listener runs, so a listener that reads
                // getBillingClientResponseCode already sees the new code.
                billingClientResponseCode = responseCode;

                if (responseCode == BillingClient.BillingResponse.OK) {
                    BillingManager.this.listener.onBillingClientSetupFinished();
                } else {
                    BillingManager.this.listener.onBillingError(responseCode);
                }
            }
        });
    }

    public int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    /**
     * Owned purchases, without those whose signature does not verify.
     */
    public Purchase.PurchasesResult queryPurchasesOnCharge() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        // The response code is kept as it is and only the list is narrowed. An OK result can
        // therefore carry fewer purchases than are owned, or none.
        return new Purchase.PurchasesResult(result.getResponseCode(), verified(result.getPurchasesList()));
    }

    /**
     * Hands the owned purchases on as an update, so unconsumed ones are finished.
     */
    public void queryPurchases() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        // Goes through onPurchasesUpdated, so a failing query code reaches onBillingError and an
        // OK one hands verified purchases to the listener, just as a fresh purchase would.
        onPurchasesUpdated(result.getResponseCode(), result.getPurchasesList());
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build(), listener);
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build());
    }

    public void consumeAsync(final Purchase purchase) {
        billingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                // The purchase captured at call time is passed back instead of the returned token,
                // so the listener gets the whole purchase object.
                listener.onConsumeFinished(purchase, responseCode);
            }
        });
    }

    public void destroy() {
        billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            // Even with OK, the listener may receive an empty list when no purchase verifies.
            listener.onPurchasesUpdated(verified(purchases));
        } else {
            listener.onBillingError(responseCode);
        }
    }

    private List<Purchase> verified(List<Purchase> purchases) {
        List<Purchase> result = new ArrayList<>();
        // Input order is kept and each purchase is checked on its own, so one bad signature drops
        // only that purchase.
        for (Purchase purchase : purchases) {
            if (verify(purchase.getOriginalJson(), purchase.getSignature())) {
                result.add(purchase);
            } else {
                LorreRelLog.w("signature of purchase is invalid. skip - " + purchase.getOriginalJson());
            }
        }
        return result;
    }

    // SHA1withRSA over the purchase json, with the base64 X.509 key of the app, as Play signs.
    private boolean verify(String signedData, String signature) {
        try {
            // The key is decoded and parsed again for every purchase. A key that does not parse
            // throws into the catch and fails every purchase.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LorreRelLog.e("verify error", e);
            // Any failure counts as not verified: bad base64, an unknown algorithm, a bad key or
            // an unsupported encoding. The purchase is then skipped rather than passed on.
            return false;
        }
    }
}
