/* Stand-in for ONE store IAP's PurchaseClient (com.onestore.iap.api), for builds and tests without ONE store. */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The ONE store account of the device: a catalogue, the purchases owned (kept until consumed) and
 * a key pair that signs what it sells. The payment screen is started for a result, which the app
 * hands back through handlePurchaseData; other answers arrive on the main thread.
 */
public class PurchaseClient {

    public static final String PRODUCT_TYPE_INAPP = "inapp";

    public interface ServiceConnectionListener {
        void onConnected();
    }

    public interface QueryProductsListener {
        void onSuccess(List<ProductDetail> productDetails);
    }

    public interface QueryPurchaseListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface PurchaseFlowListener {
        void onSuccess(PurchaseData purchaseData);
        void onError(IapResult result);
    }

    public interface ConsumeListener {
        void onSuccess(PurchaseData purchaseData);
        void onError(IapResult result);
    }

    private static final String PRIVATE_KEY = "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQDUxZHBDjAZ0SwBU3fCN5LjamXnzqtyBocNmY4WIKsoJJWhpTKnlrrmLfzuS27pn+L0moxkQ80U/Wr8QPLDBKle91snxHBD7VFOeiT3XVoejHDBcDTaADoJi4GkDyuK924XoSCNXgkHfWrX/y6WL2uziz678w3D7ta2jx7g9tj8oGXSbcGFmD9/NFU6qsXzbBcjraXfwwmSPysGkksYkrq114BEFFV1dHkihPqfAs8Vm+RLiDx5h+iJc561OwVyzZ07ODNuxHa1X62+/58rwi3saKc3fZM4hVJwHHCerrQUCESLPykCgFfiiCqTtli9BVyE2UkVoY/sSRdVuK/Bvo1eWvEHCPMZyzMRJ1pOIPlp6Vn+SMe+tWveKZ+uLu/X8MPScQjqMZ1ZKD1EQ46+nethX99A28zV3g7BmQtbKVwnfMwjcgOAKC3t3dGkYn0hOPfkbEaYWouivrqLBtln6sXtM9y+2newDyphu9odhIThua/NZJpz/F3GwPATnAX5L9D7m5HZ2g0N+IuWF0ZbzFl4SwC8OSKAZ2Xb65ly8Zky96fsLSNHpExJ/2ijIlLyaqx+VNV0BGNy3nMw09F2JKyb1HOzeQxpPZGp1LxfjtaI4n1Z/EPpkO+e/HlNE1eGkNiub49ZIEi6y698Tq1lJXi9RwtixPXqJO24lUIVBnTAr6uz/UOHGcnKfHUTqUA9rlm24ytuEP2DMpzBP7ZxlwDZixjxWjcgqJX1WInNL68WZYUrj2RhJ+XV/VO0milwAgzHPmNJy/GbAXehFGgUH2ykvFhFurnXF23XDHsMGg/bApR7NDszSuQi+Fv8dQR8uNbhAgCUdV5Bws30PK9fP+ZosY/alN0GG3FCzBThuZPNsYGOAkzcj5qkILp0cLUDMM3XTMaijh2VHdnATc4MlAT1X5Ff2iYX2jGssNsN7fkJvy5D8mtIhGEmhW5r0wk4vts14E2GiBCTpksTuhUi7OCkg3InKgyQ10d9XDOjHYCyUjbgROjGjaMgFvw49NurLjzVxYEEaXay4vTi11cPZzv3gfZIwH75KNV6XkhBqBhbB1wkHhYr56z5GxmzGoNKXu2q+n1c2ppa2MYOSf9ziUUBApiSabwxRg18BaXpBBTIcuC0MGYBHJkhx1jQ+S78eEzixAnAQy5peYCbg2M+q+iJ3tV91m6md72ECP72VmZyo/v29EdLN0v7bwsT7ggJNwPbBNWCKhEGWGJxfO1P+ITT2CwUl3mOYYk6uX93uFLwdgYPz/mGYOyc1zz2KHH/yiP/UzBuNM1s+wrq93LZMFnwwVK81nhVhe8iviecD28t1mBwaewMeAlK8myGNTqeL70AO4wWiGlhxoqVlmdRMAQ8vXlBoX66uTKVk0be7IzWCfQv1v4ADriXHhYSZEEnNREr8sp3tkHMBh7P/zDHyogsaQ/p5SsXzd88Hyec+u97+BEQu0IYAfAuk0wOuuDBvDoNjV+lVYjkS+ztQApOrNDm/ZZk8W43+SKqwKi8p+6gvdUw2GKf8J/NIT0J41awdQqkuOLT7oNfH52D5OL78dcsbWR7GtOp6orfFLbv";

    private static final ProductDetail[] CATALOGUE = {
            new ProductDetail("gem_100", "100 Gems", "0.99", "USD"),
            new ProductDetail("gem_500", "500 Gems", "4.99", "USD")
    };

    private static final List<PurchaseData> owned = new ArrayList<>();
    private static boolean nextPaymentPaid = false;
    private static int orders = 0;

    /** Test switch: the next payment screen is paid instead of left by the user. */
    public static void setNextPaymentPaid(boolean paid) {
        nextPaymentPaid = paid;
    }

    /** The purchases owned and not yet consumed (live list). */
    public static List<PurchaseData> owned() {
        return owned;
    }

    /**
     * The payment screen started by launchPurchaseFlowAsync: the result data of a paid purchase
     * (now owned), or null when the user left it unpaid (RESULT_CANCELED).
     */
    public static Intent paymentScreen(Intent request) throws Exception {
        boolean paid = nextPaymentPaid;
        nextPaymentPaid = false;
        if (!paid) {
            return null;
        }
        String data = new JSONObject()
                .put("orderId", "ONE-" + (++orders))
                .put("productId", request.getStringExtra("productId"))
                .put("purchaseId", UUID.randomUUID().toString())
                .put("developerPayload", request.getStringExtra("developerPayload"))
                .put("purchaseTime", System.currentTimeMillis())
                .toString();
        Signature signer = Signature.getInstance("SHA512withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT))));
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.add(new PurchaseData(data, signature));
        return new Intent().putExtra("purchaseData", data).putExtra("purchaseSignature", signature);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String publicKey;
    private PurchaseFlowListener flowListener;

    public PurchaseClient(Context context, String base64PublicKey) {
        this.publicKey = base64PublicKey;
    }

    /**
     * Always reports connected, posted to the main thread; the real client binds to the ONE store
     * service and can also report a disconnection or a needed update.
     */
    public void connect(final ServiceConnectionListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    /**
     * Only drops the purchase flow's listener; the real client also unbinds from the ONE store
     * service here.
     */
    public void terminate() {
        flowListener = null;
    }

    /**
     * apiVersion and productType are ignored: ids are matched only against the fixed two-item
     * catalogue, and unknown ids are left out of the answer.
     */
    public void queryProductsAsync(int apiVersion, ArrayList<String> productIdList, String productType, final QueryProductsListener listener) {
        final List<ProductDetail> details = new ArrayList<>();
        for (ProductDetail detail : CATALOGUE) {
            if (productIdList.contains(detail.getProductId())) {
                details.add(detail);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(details);
            }
        });
    }

    /**
     * productType is ignored: every owned purchase is listed, where the real client lists only
     * purchases of the type asked for.
     */
    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        final List<PurchaseData> purchases = new ArrayList<>(owned);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(purchases, productType);
            }
        });
    }

    /**
     * productName, productType, gameUserId and promotionApplicable are ignored; the outcome rests
     * only on the test switch read by paymentScreen.
     */
    public boolean launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId, String productName, String productType, String devPayload, String gameUserId, boolean promotionApplicable, PurchaseFlowListener listener) {
        flowListener = listener;
        activity.startActivityForResult(new Intent("com.onestore.iap.PAYMENT")
                .putExtra("productId", productId)
                .putExtra("developerPayload", devPayload), requestCode);
        return true;
    }

    /** Reads the payment screen's result data and tells the purchase flow's listener. */
    public boolean handlePurchaseData(Intent data) {
        try {
            PurchaseData purchase = new PurchaseData(data.getStringExtra("purchaseData"), data.getStringExtra("purchaseSignature"));
            Signature verifier = Signature.getInstance("SHA512withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            verifier.update(purchase.getPurchaseData().getBytes("UTF-8"));
            if (verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT))) {
                flowListener.onSuccess(purchase);
                return true;
            }
        } catch (Exception e) {
            // reported below as a security error
        }
        flowListener.onError(IapResult.RESULT_SECURITY_ERROR);
        return false;
    }

    /**
     * Removes the purchase from the in-memory owned list instead of asking the ONE store server;
     * apiVersion is ignored.
     */
    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        IapResult result = IapResult.RESULT_ITEM_NOT_OWNED;
        for (PurchaseData purchase : owned) {
            if (purchase.getPurchaseId().equals(purchaseData.getPurchaseId())) {
                owned.remove(purchase);
                result = IapResult.RESULT_OK;
                break;
            }
        }
        final IapResult consumeResult = result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (consumeResult == IapResult.RESULT_OK) {
                    listener.onSuccess(purchaseData);
                } else {
                    listener.onError(consumeResult);
                }
            }
        });
    }
}
