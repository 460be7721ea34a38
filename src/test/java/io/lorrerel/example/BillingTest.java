/*
 * Drives the SDK's purchase flow end to end. It uses store client classes the test steers through
 * static calls and a server object from SdkTestBase that records purchases. Each test signs in,
 * usually waits for the product list, buys, and checks what the listener heard and what the server
 * recorded. A Screen answers a store's payment screen, and cancelThenPay uses it to check that an
 * unpaid try records nothing before a paid try succeeds. The store clients' owned lists are
 * cleared before each test, so leftover purchases cannot carry between tests.
 */
package io.lorrerel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.onestore.iap.api.PurchaseClient;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;

import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelPurchaseDetailList;
import io.lorrerel.common.LorreRelPurchaseInfo;
import io.lorrerel.common.LorreRelPurchaseListener;
import io.lorrerel.common.LorreRelThirdPayActivity;
import io.lorrerel.common.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import tw.com.mycard.paymentsdk.MyCardSDK;

public class BillingTest extends SdkTestBase {

    /** What the purchase listener heard. */
    static class Bought implements LorreRelPurchaseListener {
        /**
         * Only the latest of each is kept; a later callback of the same kind overwrites it.
         */
        LorreRelPurchaseInfo info;
        LorreRelError error;
        boolean cancelled;

        @Override
        public void onSuccess(LorreRelPurchaseInfo i) {
            info = i;
        }

        @Override
        public void onFailure(LorreRelError e) {
            error = e;
        }

        @Override
        public void onCancel() {
            cancelled = true;
        }
    }

    /** The store's payment screen, started for a result: its result data, or null when unpaid. */
    interface Screen {
        Intent answer(Intent request) throws Exception;
    }

    /**
     * JUnit makes a new instance per test, so each test starts with a fresh Bought.
     */
    private Bought bought = new Bought();

    @Before
    public void listen() {
        BillingClient.owned().clear();
        IapHelper.owned().clear();
        PurchaseClient.owned().clear();
        LorreRel.getInstance().setPurchaseListener(bought);
    }

    /** Sets the SDK up again with lorrerel_store / lorrerel_payment answering store / payment. */
    private void setupWith(final String store, final String payment) {
        final Resources res = activity.getResources();
        // Overrides getString only for the store and payment ids and defers every other id, so
        // setup reads the chosen values without touching the app's resources.
        final Resources answering = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.lorrerel_store ? store : id == R.string.lorrerel_payment ? payment : res.getString(id);
            }
        };
        // The wrapper hands setup the overriding Resources while everything else comes from the
        // application context.
        LorreRel.getInstance().setup(new ContextWrapper(activity.getApplicationContext()) {
            @Override
            public Resources getResources() {
                return answering;
            }
        });
        await(() -> LorreRel.getInstance().isReady());
        // Setting it again keeps bought as the listener whatever setup did to it.
        LorreRel.getInstance().setPurchaseListener(bought);
    }

    private LorreRelPurchaseDetailList awaitStandby() {
        guestLogin();
        // The store has two products, gem_100 and gem_500; a size of 2 means they have loaded
        // after sign-in.
        await(() -> LorreRel.getInstance().getPurchaseDetailList().size() == 2);
        return LorreRel.getInstance().getPurchaseDetailList();
    }

    /** purchase(productId, "u1"), answering the store's payment screen if it has one. */
    private void buy(String productId, Screen screen) throws Exception {
        LorreRel.getInstance().purchase(productId, "u1");
        if (screen != null) {
            // Waits until the SDK has actually started the store's screen before answering it.
            await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            Intent data = screen.answer(request.intent);
            // A null answer is sent as RESULT_CANCELED with no data, which is the unpaid case.
            shadowOf(activity).receiveResult(request.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        }
    }

    /** Unpaid ends in onCancel; then, paid, in onSuccess with the purchase the server recorded. */
    private JSONObject cancelThenPay(String productId, Runnable pay, Screen screen) throws Exception {
        buy(productId, screen);
        await(() -> bought.cancelled);
        // Nothing reached the server on the unpaid try.
        assertTrue(server.purchases().isEmpty());

        // Tells the store client that the next payment succeeds.
        pay.run();
        buy(productId, screen);
        // Waits for either outcome, so a failure shows as an error rather than a timeout.
        await(() -> bought.info != null || bought.error != null);
        assertNull(bought.error);
        assertEquals(productId, bought.info.getProductId());
        assertEquals("USD", bought.info.getCurrency());
        assertEquals(1, server.purchases().size());
        JSONObject recorded = server.purchases().get(0);
        assertEquals(productId, recorded.getString("productId"));
        assertEquals("u1", recorded.getString("uniqueId"));
        assertEquals("USD", recorded.getString("currency"));
        return recorded;
    }

    @Test
    public void googleListsProductsAndBuysThroughTheServerThenConsumes() throws Exception {
        LorreRelPurchaseDetailList details = awaitStandby();
        assertEquals("gem_100", details.get(0).getProductId());
        assertEquals("100 Gems", details.get(0).getTitle());
        assertEquals("USD", details.get(1).getCurrency());
        assertEquals("$4.99", details.get(1).getPrice());

        // Google has no payment screen to answer, so the Screen is null.
        JSONObject recorded = cancelThenPay("gem_500", () -> BillingClient.setNextPaymentPaid(true), null);
        assertEquals("google", recorded.getString("paymentType"));
        assertEquals("4.99", bought.info.getPrice());
        assertEquals("500 Gems", bought.info.getProductName());
        // The orderId handed on must match the one inside the receipt JSON.
        assertEquals(new JSONObject(bought.info.getOriginalJson()).getString("orderId"), bought.info.getOrderId());
        assertTrue(bought.info.getOrderId().startsWith("GPA."));
        // An empty owned list shows the purchase was consumed after the server took it.
        assertTrue(BillingClient.owned().isEmpty());
    }

    @Test
    public void googlePurchaseWithABadSignatureIsNotHandedOn() {
        awaitStandby();
        BillingClient.setNextPaymentPaid(true);
        BillingClient.setNextPaymentForged(true);
        LorreRel.getInstance().purchase("gem_100");
        // nothing is to happen: give a handed-on purchase time to reach the server
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            // Runs queued main-looper tasks so that any callback still gets the chance to fire
            // during the 1.5 s wait.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The forged purchase stays owned: it was neither sent on nor consumed.
        assertEquals(1, BillingClient.owned().size());
        assertNull(bought.info);
        assertNull(bought.error);
        assertFalse(bought.cancelled);
        assertTrue(server.purchases().isEmpty());
    }

    @Test
    public void restoreAtOnStartSendsAndConsumesOwnedPurchasesAndA405IsStillConsumed() throws Exception {
        awaitStandby();
        // A purchase made in the store outside the app and not yet handed to the SDK.
        Purchase restored = BillingClient.buyInPlayStore("gem_100");
        // onStart restores owned purchases: it sends them to the server and consumes them.
        LorreRel.getInstance().onStart(activity);
        await(() -> bought.info != null);
        assertEquals(restored.getOrderId(), bought.info.getOrderId());
        // The server received the store's original JSON as the receipt.
        assertEquals(restored.getOriginalJson(), server.purchases().get(0).getString("receipt"));
        assertTrue(BillingClient.owned().isEmpty());

        // the server already has this receipt: it answers 405, and the purchase is consumed all the same
        Purchase recorded = BillingClient.buyInPlayStore("gem_500");
        server.purchases().add(new JSONObject().put("receipt", recorded.getOriginalJson()));
        LorreRel.getInstance().onStart(activity);
        await(() -> bought.error != null);
        assertEquals(405, bought.error.getCode());
        assertTrue(BillingClient.owned().isEmpty());
        // Two entries: the first restore's and the one added by hand; the 405 added none.
        assertEquals(2, server.purchases().size());
    }

    @Test
    public void refusalsBeforeAnyStoreCall() {
        LorreRel.getInstance().purchase("gem_100");
        // Before any sign-in, purchase refuses with code 4 at once, before returning.
        assertEquals(4, bought.error.getCode());

        // right after sign-in the store's products are not loaded yet
        LorreRel.getInstance().doGuest(activity, "guest", new Heard<String>() {
            @Override
            public void onSuccess(String memberId) {
                LorreRel.getInstance().purchase("gem_100");
                super.onSuccess(memberId);
            }
        });
        // Waits for the first error other than the earlier 4.
        await(() -> bought.error.getCode() != 4);
        assertEquals(5005, bought.error.getCode());

        // An empty id gives 5001 and an id not in the list gives 5002, both before purchase
        // returns.
        LorreRel.getInstance().purchase("");
        assertEquals(5001, bought.error.getCode());
        LorreRel.getInstance().purchase("gem_999");
        assertEquals(5002, bought.error.getCode());
        // None of these refusals reached the store or the server.
        assertTrue(BillingClient.owned().isEmpty());
        assertTrue(server.purchases().isEmpty());
    }

    @Test
    public void galaxyStore() throws Exception {
        // The store is galaxy while payment stays google.
        setupWith("galaxy", "google");
        awaitStandby();
        JSONObject recorded = cancelThenPay("gem_100", () -> IapHelper.setNextPaymentPaid(true), null);
        assertEquals("galaxy", recorded.getString("paymentType"));
        assertEquals("0.99", bought.info.getPrice());
        assertTrue(bought.info.getOrderId().startsWith("TPMTID"));
        assertTrue(IapHelper.owned().isEmpty());
    }

    @Test
    public void oneStore() throws Exception {
        setupWith("one", "google");
        awaitStandby();
        // One store shows its own payment screen, which PurchaseClient::paymentScreen answers.
        JSONObject recorded = cancelThenPay("gem_500", () -> PurchaseClient.setNextPaymentPaid(true), PurchaseClient::paymentScreen);
        assertEquals("one", recorded.getString("paymentType"));
        assertEquals("4.99", bought.info.getPrice());
        assertEquals("500 Gems", bought.info.getProductName());
        assertTrue(bought.info.getOrderId().startsWith("ONE-"));
        assertTrue(PurchaseClient.owned().isEmpty());
    }

    @Test
    public void myCard() throws Exception {
        // The store stays google and payment goes through MyCard.
        setupWith("google", "mycard");
        // Only sign-in here; this test buys without waiting for the product list.
        guestLogin();
        JSONObject recorded = cancelThenPay("gem_100", () -> MyCardSDK.setNextPaymentPaid("gem_100"), MyCardSDK::paymentScreen);
        assertEquals("mycard", recorded.getString("paymentType"));
        assertEquals("0.99", bought.info.getPrice());
        // The latest trade is the paid one: its trade number becomes orderId, and its facTradeSeq
        // becomes the recorded signature.
        JSONObject trade = MyCardSDK.trades().get(MyCardSDK.trades().size() - 1);
        assertEquals(trade.getString("myCardTradeNO"), bought.info.getOrderId());
        assertEquals(trade.getString("facTradeSeq"), recorded.getString("signature"));
    }

    @Test
    public void thirdPartyPaymentPageResultsReachThePurchaseListener() {
        guestLogin();
        // Percent-encoded parts are decoded on read: originaljson arrives as {} and productname as
        // "100 Gems".
        String success = "lorrerel://pay/result?status=success&uniqueid=u9&signature=sig&originaljson=%7B%7D&orderid=o1"
                + "&gamepotorderid=g1&currency=USD&productname=100%20Gems&price=0.99&productid=gem_100";
        // Three rounds: success, fail, then null for the back key. Each round sets a different
        // listener field, so all three are checked at the end.
        for (String result : new String[] {success, "lorrerel://pay/result?status=fail&errcode=5000&message=declined", null}) {
            LorreRel.getInstance().purchaseThirdPayments(activity, "gem_100", "u9");
            await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            String url = request.getStringExtra("url");
            assertEquals(LorreRelThirdPayActivity.class.getName(), request.getComponent().getClassName());
            // The page is served from the local test server.
            assertTrue(url, url.startsWith("http://127.0.0.1:39180/dash/"));
            // The SDK builds the page url from project, member, product, store and the given
            // unique id.
            assertTrue(url, url.contains("/pay?projectid=sample-project&platform=android&memberid=" + LorreRel.getInstance().getMemberId()));
            assertTrue(url, url.contains("&productid=gem_100&storeid=google") && url.contains("&uniqueid=u9&"));

            // Starts the page with the exact intent the SDK sent.
            LorreRelThirdPayActivity page = Robolectric.buildActivity(LorreRelThirdPayActivity.class, request).setup().get();
            // The WebView is the only child of the content view, as setContentView put it there.
            WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
            if (result != null) {
                // true means the result url was caught and not loaded.
                assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, result));
            } else {
                page.onBackPressed();
            }
            assertTrue(page.isFinishing());
            // Hands the page's result back to the host activity as the system would, so the SDK's
            // result handling runs.
            shadowOf(activity).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        }
        // info comes from the first round; later rounds set error and cancelled and leave info as
        // it was.
        assertEquals("gem_100", bought.info.getProductId());
        assertEquals("o1", bought.info.getOrderId());
        assertEquals("g1", bought.info.getLorrerelOrderId());
        assertEquals("100 Gems", bought.info.getProductName());
        assertEquals("0.99", bought.info.getPrice());
        assertEquals("u9", bought.info.getUniqueId());
        assertEquals(5000, bought.error.getCode());
        assertEquals("declined", bought.error.getMessage());
        assertTrue(bought.cancelled);
    }
}
