/*
 * Builds a full-screen dialog in code: a button bar, then a WebView that fills the remaining
 * height, and then it loads the given url. The page may ask for a file. The dialog opens a picker
 * through the hosting activity, so that activity must pass its result on to this dialog's
 * onActivityResult. That method hands the chosen file back to the page. Only one page callback is
 * held at a time, and a new request answers the old one with no file.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A full-screen web page with a close control. NORMALWITHBACK lets back go through the page's history first;
 * INTRO adds "don't show again today".
 */
public class LorreRelWebViewDialog extends Dialog {

    public enum TYPE {
        NORMAL,
        NORMALWITHBACK,
        INTRO
    }

    /**
     * Request code the hosting activity sees for the picker; onActivityResult below never compares
     * requestCode, so the activity should forward only results for this code.
     */
    private static final int REQUEST_FILE_CHOOSER = 21594;

    /**
     * The picker is started from this activity, not the dialog, since a Dialog cannot receive
     * activity results.
     */
    private Activity activity;
    private TYPE type;
    private WebView webView;
    /**
     * The page's pending picker callback; null when no picker is open.
     */
    private ValueCallback<Uri[]> filePathCallback = null;

    public LorreRelWebViewDialog(Activity _activity, String _projectId, String _store, TYPE _type, String _url) {
        super(_activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        activity = _activity;
        type = _type;

        LinearLayout root = new LinearLayout(_activity);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(_activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);

        // Added before close, so on INTRO pages the today button sits at the bar's left.
        if (_type == TYPE.INTRO) {
            addTodayButton(_activity, this, bar);
        }

        Button close = new Button(_activity);
        // Label in the SDK's language; this overload reads the LorreRel singleton's context.
        close.setText(LorreRelUtils.getStringByRes(R.string.webview_close));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        bar.addView(close);
        root.addView(bar);

        webView = new WebView(_activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // The page may ask again before the last picker answered; the earlier callback
                // gets null first, so it is not left waiting for an answer.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_CHOOSER);
                // true tells the WebView that the app opened a chooser and will answer through the
                // callback.
                return true;
            }
        });
        // Height 0 with weight 1 gives the page all the height the bar leaves.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);

        LorreRelLog.v("LorreRelWebViewDialog - " + _type + ", " + _url);
        webView.loadUrl(_url);
    }

    /**
     * "Don't show again today": keeps today's day number, the value LorreRel.isNoticeShow reads.
     */
    static void addTodayButton(final Activity _activity, final Dialog _dialog, LinearLayout _bar) {
        Button today = new Button(_activity);
        today.setText(LorreRelUtils.getStringByRes(R.string.webview_today));
        today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whole days since the epoch in UTC by integer division, e.g. 1,700,000,000,000 ms
                // / 86,400,000 = 19675.
                long day = System.currentTimeMillis() / 1000 / 60 / 60 / 24;
                LorreRelSharedPref.set(_activity, "name_gamepotdevice", "key_intro_check_oneday", Long.valueOf(day));
                _dialog.dismiss();
            }
        });
        _bar.addView(today);
    }

    @Override
    public void onBackPressed() {
        // Without history, or for any other type, back falls through to Dialog's default and the
        // dialog closes.
        if (type == TYPE.NORMALWITHBACK && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Hands the file the picker chose, or none, back to the page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (filePathCallback == null) {
            return;
        }

        Uri[] result = null;
        // A cancelled picker or a result without a uri gives null, which the page takes as no file
        // chosen.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            result = new Uri[]{data.getData()};
        }
        filePathCallback.onReceiveValue(result);
        // Clearing it makes a repeated result a no-op and lets the next request start fresh.
        filePathCallback = null;
    }
}
