/*
 * Hosts a JavaScript-enabled WebView that loads the payment page named by the launching intent. It
 * then waits for the page to navigate to the result scheme. That one navigation is caught instead
 * of loaded, its query parameters are copied into the activity result, and the activity finishes.
 * Every other navigation loads normally inside the same WebView.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The third-party payment page at the "url" extra. The page ends the payment by loading
 * lorrerel://pay/result?status=success|fail|close&... and the activity finishes with what
 * LorreRel.onActivityResult reads for request 4275: RESULT_FIRST_USER with the purchase,
 * RESULT_CANCELED with errcode and message, RESULT_OK when closed (also by the back key).
 */
public class LorreRelThirdPayActivity extends Activity {

    private static final String RESULT_URL = "lorrerel://pay/result";
    /**
     * Each key is copied from the result query into an extra of the same name; a key missing from
     * the url becomes a null extra.
     */
    private static final String[] PURCHASE_EXTRAS = {"uniqueid", "signature", "originaljson", "orderid",
            "gamepotorderid", "currency", "productname", "price", "productid"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load ordinary pages and redirects itself.
                if (!url.startsWith(RESULT_URL)) {
                    return false;
                }

                finishWithResult(Uri.parse(url));
                // Returning true keeps the WebView from trying to load the custom scheme.
                return true;
            }
        });
        setContentView(webView);

        // A missing "url" extra gives null here.
        String url = getIntent().getStringExtra("url");
        LorreRelLog.d("third pay url - " + url);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    private void finishWithResult(Uri result) {
        LorreRelLog.d("third pay result - " + result);

        Intent data = new Intent();
        // Percent-encoded values are decoded by getQueryParameter, e.g. productname=100%20Gems
        // gives "100 Gems".
        String status = result.getQueryParameter("status");

        if ("success".equals(status)) {
            for (String key : PURCHASE_EXTRAS) {
                data.putExtra(key, result.getQueryParameter(key));
            }
            setResult(RESULT_FIRST_USER, data);
        } else if ("fail".equals(status)) {
            // errcode must be present and numeric: e.g. errcode=5000 becomes int 5000, but a
            // missing or non-numeric value makes parseInt throw NumberFormatException.
            data.putExtra("errcode", Integer.parseInt(result.getQueryParameter("errcode")));
            data.putExtra("message", result.getQueryParameter("message"));
            setResult(RESULT_CANCELED, data);
        } else {
            // Any status other than success or fail, including a missing one, is treated like
            // close.
            setResult(RESULT_OK);
        }
        finish();
    }
}
