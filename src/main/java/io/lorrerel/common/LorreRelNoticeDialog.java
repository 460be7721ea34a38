/*
 * Steps through a list of notices in one non-cancelable dialog, showing the current notice's
 * title. Tapping the title opens that notice and moves on, while the close button only moves on.
 * After the last notice, either one dismisses the dialog. A notice's scheme is handed to the
 * listener in preference to its url, which LorreRel opens in a web view.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the project's notices one after another. Tapping a notice hands its scheme to the listener, or opens its
 * url in a web view; with todayCheck, "don't show again today" keeps the notices away until tomorrow.
 */
public class LorreRelNoticeDialog extends Dialog {

    public interface onSchemeListener {
        void onReceive(String scheme);
    }

    private Activity activity;
    private List<NoticeCountQuery.Notice> notices;
    private onSchemeListener listener;
    /**
     * Position of the notice on show; next moves it past the end to dismiss the dialog.
     */
    private int index = 0;
    private TextView title;

    public LorreRelNoticeDialog(Activity _activity, NoticeCountQuery.NoticeApp _noticeApp, boolean _todayCheck, onSchemeListener _listener) {
        super(_activity);

        activity = _activity;
        notices = _noticeApp.notices();
        listener = _listener;

        // Back presses and outside taps are ignored, so the buttons are the only way out.
        setCancelable(false);

        LinearLayout root = new LinearLayout(_activity);
        root.setOrientation(LinearLayout.VERTICAL);

        title = new TextView(_activity);
        title.setPadding(40, 40, 40, 40);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(notices.get(index));
                next();
            }
        });
        root.addView(title);

        LinearLayout bar = new LinearLayout(_activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);

        if (_todayCheck) {
            // The today button is built by LorreRelWebViewDialog and added ahead of close in the
            // bar.
            LorreRelWebViewDialog.addTodayButton(_activity, this, bar);
        }

        Button close = new Button(_activity);
        close.setText(LorreRelUtils.getStringByRes(R.string.webview_close));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        bar.addView(close);
        root.addView(bar);

        setContentView(root);
        // The list must hold at least one notice, because the first title is read here.
        title.setText(notices.get(index).title());
    }

    private void open(NoticeCountQuery.Notice _notice) {
        LorreRelLog.v("notice - " + _notice.title() + ", " + _notice.scheme() + ", " + _notice.url());

        // A notice with neither a scheme nor a url opens nothing, and tapping it only moves on.
        if (!TextUtils.isEmpty(_notice.scheme())) {
            if (listener != null) {
                listener.onReceive(_notice.scheme());
            }
        } else if (!TextUtils.isEmpty(_notice.url())) {
            LorreRel.getInstance().showWebView(activity, _notice.url());
        }
    }

    private void next() {
        index++;
        if (index < notices.size()) {
            title.setText(notices.get(index).title());
        } else {
            dismiss();
        }
    }
}
