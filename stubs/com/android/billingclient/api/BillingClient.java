/* Stand-in for Google Play Billing's client (com.android.billingclient.api), for builds and tests without Play. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The Play account of the device: a catalogue, the purchases owned (kept until consumed) and a
 * key pair of its own that signs what it sells. Answers arrive on the main thread.
 */
public class BillingClient {

    public interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final String PRIVATE_KEY = "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQDrFvxxonJW1lZBq+xvq+wkWDlpKGLIfDsOjolIL2Q3gRGMiZke0BxK4pLm9bJub2zJu/1CmPxMErxPQoUqZnnxcPLtbklfzNl90NBZwegEhJpgwa1tiPnrzXKFpmHQB65jU9D312scHHF1UCjnadkDqn9wIq/MM2NnS2byePzrhgDB9EYv/Qm6/ybyPqCOZdTEogtti5hfHWhMpHikS1vofnuagOFvNb1MZANjXxUKjZbJ+qtIeK76waRO5JaBg1gIrbxHcpevw6fbBZGiLQFylxG3uj8xG4tfJCOP7hkuWnxfV9dMEZPH29DCYYyJOAv/kOwU8GOwr1YfybX4UWWLBuUOHZNDczXQVHW8EX+xCHGgq/XixMbH159Urch15p8QO1SFKFd66bHB/yTBqopGfDtbqL+C6o338SwS81PCe6/adt1GX+5rh8witjaFvcwMng9nCMOYZMA2lrsHmYXJnBpOzPdf+9f7j/1YL0e3Ky02kRIMs+6pjDvU4GRnxRaKQFxF5OWSwrgspjRk4o7PYA48gioeFKxMt43t6xg0BvUNEAql2ISVBv9pgXdkHWDMWCyOG/lQ19q78OACdlVepTR6sONy9ha1U8CII0i/DlRdHuwa+scuOFUl3t55BzDgoQ+4qkbJqaF1gzBfQpG3p9k+ULFhbwWoDx0V9hp4vN69CVUkku7kLtUUfYG9pyybA1z0Q5Qo1xySifNCtLM/tomVJYT2IhDB/8fMD2fG50Vvfw16Mv5DGwdgKCJSFhNTz487SkpiPMPcO5OKhfV0gvyFt7rIjbdDqJxwbcJ9AVlETu3mOT0eB2MoxYDuLOuRxCc7uZCPlM2Mm6dnbqTnAZNT+MbfoHGYRHT0RoQJdWYv7fBYIatVNsYPLKDGV8EvRYoYVPC7LNSAuz1gRH2+w64sqkjG32BwjwjZakcCSbgXQsOm6W/7PDRLlvEvdVO2vtk4MMRjdKk3YuTJNWYUdokRx0DGYgmwuV/qajrjvOscDD2ww1xoe4dwpU8NpMgGz/3o70GxzoVyp4Th15mHkxZAwARUrbnPdlPF4P85Fc2VlDTH/RUH5xA59ih9+f9ixoGLLWfE5G+4HAGI1oEzcGUrYqcFjxoIf5H5KMSfaGrB3/gMb+bjtlZaO6sKaM98LSOsuhdqCozv/8NhwsTzb0uviKB2086TccaM5BTxIwOJq33jxJk4TpGhT+iSMtbWXzN1FqRAGLqPVEd+X1dgPmz2qqILm0OIQzgsrQMqkRtpqkq4ENWc+BoprIn9X/u997zFPqy7wrFvuJEYtnM1BGqDh1nbUCql6+ai8mNhIRsGw9jTzkM42x1/8SCGL/UBt1cb+9I6mfrxPJoMzL2W6iVzCCtrPuaB2UI73RO0BUrQHohKe35HkMTnpnKQfR3vIdRxibBhuPrbKCZTVlxYtnqkTYBW5U/VNFFumlmODUglDeHLl1gB0oisnVSs5+BXAvMm2/G2wQK9iDMxPMqKZDgGcrFiBiP56J1eWzGfwlzHC2WdWFwAIsV3SEjWLG689ObeJdBoRTjNwkc69pJTCt+suk+8y57Y3V==";

    private static final String[][] CATALOGUE = {
            {"gem_100", "100 Gems", "990000"},
            {"gem_500", "500 Gems", "4990000"}
    };

    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextPaymentPaid = false;
    private static boolean nextPaymentForged = false;
    private static int orders = 0;

    /** Test switch: the next purchase screen is paid instead of cancelled by the user. */
    public static void setNextPaymentPaid(boolean paid) {
        nextPaymentPaid = paid;
    }

    /** Test switch: the next paid purchase carries a signature that does not match its data. */
    public static void setNextPaymentForged(boolean forged) {
        nextPaymentForged = forged;
    }

    /** A purchase made outside the app (in the Play Store app); it stays owned until consumed. */
    public static Purchase buyInPlayStore(String sku) {
        Purchase purchase = sell(sku, false);
        owned.add(purchase);
        return purchase;
    }

    /** The purchases owned and not yet consumed (live list). */
    public static List<Purchase> owned() {
        return owned;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Accepts a null listener and never keeps the context in this stub, unlike Play Billing,
         * whose build() throws IllegalArgumentException when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always reports OK on the main thread in this stub, whereas Play Billing binds to the Play
     * Store service and can report a failure or a later disconnection.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    /**
     * Answers OK from the fixed catalogue even when not connected, where Play Billing reports
     * SERVICE_DISCONNECTED; a price of 990000 micros becomes "$0.99" rather than a
     * locale-formatted price from Play.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String[] item : CATALOGUE) {
            if (params.getSkusList().contains(item[0])) {
                long micros = Long.parseLong(item[2]);
                details.add(new SkuDetails(item[0], params.getSkuType(), "$" + (micros / 1000000d), micros, "USD", item[1]));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(connected ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED, new ArrayList<>(owned));
    }

    /** The purchase screen: paid, cancelled, or refused for an unknown or already owned product. */
    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = BillingResponse.USER_CANCELED;
        Purchase purchase = null;
        if (find(params.getSku()) == null) {
            code = BillingResponse.ITEM_UNAVAILABLE;
        } else if (ownedSku(params.getSku()) != null) {
            code = BillingResponse.ITEM_ALREADY_OWNED;
        } else if (nextPaymentPaid) {
            purchase = sell(params.getSku(), nextPaymentForged);
            owned.add(purchase);
            code = BillingResponse.OK;
        }
        nextPaymentPaid = false;
        nextPaymentForged = false;

        final int responseCode = code;
        final List<Purchase> purchases = purchase == null ? null : Collections.singletonList(purchase);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(responseCode, purchases);
            }
        });
    }

    /**
     * Skips the connection check that Play Billing makes before consuming.
     */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned.remove(purchase);
                code = BillingResponse.OK;
                break;
            }
        }
        final int responseCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    private static String[] find(String sku) {
        for (String[] item : CATALOGUE) {
            if (item[0].equals(sku)) {
                return item;
            }
        }
        return null;
    }

    private static Purchase ownedSku(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    private static Purchase sell(String sku, boolean forged) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.0000-" + (++orders))
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString());
            String data = json.toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
            signer.update((forged ? data + " " : data).getBytes("UTF-8"));
            return new Purchase(data, Base64.getEncoder().encodeToString(signer.sign()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
