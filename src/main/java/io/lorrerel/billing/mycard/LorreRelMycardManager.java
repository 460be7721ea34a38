package io.lorrerel.billing.mycard;

import android.app.Activity;
import android.content.Intent;

import io.lorrerel.common.LorreRelLog;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;

/**
 * Opens the MyCard payment for the server's auth code and reads its result.
 */
public class LorreRelMycardManager {

    public interface PurchaseResultListener {
        void onSuccess(JSONObject receipt);
        void onFail(String message);
        void onCancel();
        void onNothing();
    }

    public void start(Activity activity, boolean sandbox, String authCode) {
        LorreRelLog.d("mycard start - " + authCode + ", sandbox = " + sandbox);
        // The result comes back in the activity's onActivityResult and has to be passed to
        // isPurchaseSuccessfully.
        new MyCardSDK(activity).StartPayActivityForResult(sandbox, authCode);
    }

    /**
     * returnCode "1" with payResult "3" is a paid trade; another code is a failure with its
     * message. A result of another request is onNothing.
     */
    public void isPurchaseSuccessfully(int requestCode, int resultCode, Intent data, PurchaseResultListener listener) {
        // Checked first, so results of other requests are not read as payments.
        if (requestCode != MyCardSDK.PAYMENT_REQUEST_CODE) {
            listener.onNothing();
            return;
        }

        // Any result other than RESULT_OK is reported as onCancel, not only RESULT_CANCELED.
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
            return;
        }

        try {
            JSONObject result = new JSONObject(data.getStringExtra(MyCardSDK.PAYMENT_RESULT_KEY));
            LorreRelLog.d("mycard result - " + result);

            if ("1".equals(result.optString("returnCode")) && "3".equals(result.optString("payResult"))) {
                listener.onSuccess(result);
            } else {
                listener.onFail(result.optString("returnMsg"));
            }
        } catch (JSONException e) {
            LorreRelLog.e("mycard result error", e);
            // A result that is not valid JSON ends as onFail with a fixed message.
            listener.onFail("mycard result was wrong");
        }
    }
}
