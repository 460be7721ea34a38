/*
 * Builds the agreement dialog in code as one vertical layout. It holds a title, two required rows
 * that each have a checkbox and a view button, the optional push and night checkboxes, and a
 * confirm button. One shared listener on both required checkboxes recomputes whether confirm is
 * enabled on every change. Confirm dismisses the dialog and reports the push and night choices to
 * the listener. Because the dialog cannot be cancelled, confirm is the only path that calls back.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks for the terms and the privacy policy (both required, each readable through showTerms / showPrivacy) and for
 * push and night push (optional). Confirm stays disabled until both required ones are agreed.
 */
public class LorreRelAgreeDialog extends Dialog {

    /**
     * Kept for the view buttons and for addRequired, which runs before the constructor finishes.
     */
    private Activity activity;
    private CheckBox terms;
    private CheckBox privacy;
    private CheckBox push;
    private CheckBox night;
    private Button confirm;

    public LorreRelAgreeDialog(Activity _activity, String _projectId, LorreRelStoreType _store, LorreRelAgreeBuilder _builder, final LorreRelListener<LorreRelAgreeInfo> _listener) {
        super(_activity);

        activity = _activity;

        // Back and outside touches do not close the dialog, so the caller gets its answer through
        // confirm.
        setCancelable(false);

        LinearLayout root = new LinearLayout(_activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 40, 40, 40);

        TextView title = new TextView(_activity);
        title.setText(LorreRelUtils.getStringByRes(R.string.agree_title));
        root.addView(title);

        // confirm is assigned later in the constructor. This works because the listener only runs
        // when the user checks a box, after the button exists.
        CompoundButton.OnCheckedChangeListener required = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                confirm.setEnabled(terms.isChecked() && privacy.isChecked());
            }
        };

        terms = addRequired(root, R.string.agree_terms, required, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LorreRel.getInstance().showTerms(activity);
            }
        });
        privacy = addRequired(root, R.string.agree_privacy, required, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LorreRel.getInstance().showPrivacy(activity);
            }
        });

        // Always created even when hidden, so confirm can read it; a hidden box stays unchecked
        // and reports false.
        push = new CheckBox(_activity);
        push.setText(LorreRelUtils.getStringByRes(R.string.agree_push));
        if (_builder.isShowPush()) {
            root.addView(push);
        }

        night = new CheckBox(_activity);
        night.setText(LorreRelUtils.getStringByRes(R.string.agree_night));
        if (_builder.isShowNightPush()) {
            root.addView(night);
        }

        confirm = new Button(_activity);
        confirm.setText(LorreRelUtils.getStringByRes(R.string.common_ok));
        // Starts disabled because both required boxes start unchecked.
        confirm.setEnabled(false);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Only push and night are reported, since terms and privacy are necessarily
                // checked once confirm is enabled.
                _listener.onSuccess(new LorreRelAgreeInfo(push.isChecked(), night.isChecked()));
            }
        });
        root.addView(confirm);

        setContentView(root);
    }

    /**
     * Adds a horizontal row with the checkbox and its view button to the given root. It returns
     * the checkbox so the constructor can read its state.
     */
    private CheckBox addRequired(LinearLayout _root, int _text, CompoundButton.OnCheckedChangeListener _onChecked, View.OnClickListener _onView) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);

        CheckBox check = new CheckBox(activity);
        check.setText(LorreRelUtils.getStringByRes(_text));
        check.setOnCheckedChangeListener(_onChecked);
        row.addView(check);

        Button view = new Button(activity);
        view.setText(LorreRelUtils.getStringByRes(R.string.agree_view));
        view.setOnClickListener(_onView);
        row.addView(view);

        _root.addView(row);
        return check;
    }
}
