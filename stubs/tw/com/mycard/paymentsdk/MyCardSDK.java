/* Stand-in for the MyCard payment SDK (tw.com.mycard.paymentsdk.MyCardSDK), for builds and tests without MyCard. */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * MyCard's payment screen is started for a result for the server's auth code; paymentScreen gives
 * that screen's answer. MyCard keeps the trades it was paid for; there is nothing to consume.
 */
public class MyCardSDK {

    public static final int PAYMENT_REQUEST_CODE = 9999;
    public static final String PAYMENT_RESULT_KEY = "payResult";

    private static final String[][] CATALOGUE = {
            {"gem_100", "0.99", "USD"},
            {"gem_500", "4.99", "USD"}
    };

    private static final List<JSONObject> trades = new ArrayList<>();
    private static String nextPaidProduct = null;

    /**
     * Test switch: the next payment screen is paid, for this product. The stand-in server's auth
     * codes don't say what they were made for, so the test names it.
     */
    public static void setNextPaymentPaid(String productId) {
        nextPaidProduct = productId;
    }

    /** The trades paid so far (live list). */
    public static List<JSONObject> trades() {
        return trades;
    }

    /**
     * The payment screen's answer: result data with the trade for a paid payment, or null when the
     * user left it unpaid (RESULT_CANCELED).
     */
    public static Intent paymentScreen(Intent request) throws Exception {
        String productId = nextPaidProduct;
        nextPaidProduct = null;
        for (String[] item : CATALOGUE) {
            if (item[0].equals(productId)) {
                JSONObject trade = new JSONObject()
                        .put("returnCode", "1")
                        .put("returnMsg", "Success")
                        .put("payResult", "3")
                        .put("facTradeSeq", request.getStringExtra("authCode"))
                        .put("myCardTradeNO", "MC" + (trades.size() + 1))
                        .put("amount", item[1])
                        .put("currency", item[2]);
                trades.add(trade);
                return new Intent().putExtra(PAYMENT_RESULT_KEY, trade.toString());
            }
        }
        return null;
    }

    private final Activity activity;

    public MyCardSDK(Activity activity) {
        this.activity = activity;
    }

    public void StartPayActivityForResult(boolean isSandBox, String authCode) {
        activity.startActivityForResult(new Intent("tw.com.mycard.paymentsdk.PAY")
                .putExtra("sandbox", isSandBox)
                .putExtra("authCode", authCode), PAYMENT_REQUEST_CODE);
    }
}
