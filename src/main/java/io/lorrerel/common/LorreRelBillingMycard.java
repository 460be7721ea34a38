/*
 * Runs MyCard payments: purchase asks the server for an auth code and starts the MyCard payment
 * screen with it, and the result comes back through onActivityResult. A successful result's
 * receipt goes to LorreRel's server for verification along with the auth code and product id saved
 * by purchase, and the charge is reported to the listener only after the server accepts. Item
 * details and owned-purchase queries are not supported. When the MyCard library classes are
 * absent, the constructor stores nothing, not even the listener, so purchase returns at once
 * without a callback and activity results are ignored.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import io.lorrerel.billing.mycard.LorreRelMycardManager;

import org.json.JSONObject;

public class LorreRelBillingMycard implements LorreRelBillingInterface {

    /**
     * True from purchase until a failure, a cancel, an empty result or the reported charge;
     * onDestroy also clears it.
     */
    private boolean isBilling = false;

    private LorreRelMycardManager manager;
    private LorreRelPurchaseListener listener;
    private LorreRelGraphQLRequest request;
    private String projectid;
    private Activity activity;

    /**
     * Auth code from the server; doPurchase requires it, passes it to verification, and it becomes
     * the order id fallback.
     */
    private String authCode;
    /**
     * The arguments of the last purchase call are kept in fields because the payment result
     * arrives later through onActivityResult.
     */
    private String productId;
    private String uniqueId;
    private String serverId;
    private String playerId;

    public LorreRelBillingMycard(LorreRelGraphQLRequest request, Activity activity, String projectid, @NonNull LorreRelPurchaseListener listener) {
        // Both the MyCard SDK class and the manager class must be present for any field to be set.
        if(LorreRelUtils.hasClass("tw.com.mycard.paymentsdk.MyCardSDK") && LorreRelUtils.hasClass("io.lorrerel.billing.mycard.LorreRelMycardManager")) {
            Log.i("version", "LorreRelMycard : " + LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_mycard_version));
            this.request = request;
            this.projectid = projectid;
            this.activity = activity;
            this.listener = listener;
            this.manager = new LorreRelMycardManager();
        } else {
            LorreRelLog.w("Not found Mycard library. Did you import AAR?");
            LorreRel.getInstance().safetyToast("Not found Mycard library. Did you import a billing-mycard.arr file?");
        }

    }

    @Override
    public boolean isBilling() {
        return isBilling;
    }

    @Override
    public LorreRelPurchaseDetailList getDetails() {
        LorreRelLog.i("Mycard is not support");

        return null;
    }

    @Override
    public void queryPurchases() {
        LorreRelLog.i("Mycard is not support");
    }

    @Override
    public void purchase(@NonNull String productId, @Nullable String uniqueId, @Nullable String serverId, @Nullable String playerId, @Nullable String subscription) {

        if (this.request == null) {
            if (this.listener != null) {
                this.listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, "request is null."));
            }

            return;
        }

        this.productId = productId;
        this.uniqueId = uniqueId;
        this.serverId = serverId;
        this.playerId = playerId;
        isBilling = true;

        this.request.createAuthCode(projectid, productId, new LorreRelNetworkListener<CreateAuthCodeMutation.Data>() {
            @Override
            public void onSuccess(CreateAuthCodeMutation.Data data) {

                if(data != null && data.createAuthCode() != null && data.createAuthCode().authcode() != null) {
                    authCode = data.createAuthCode().authcode().authcode();
                    // Sandbox mode follows LorreRel's global setting, and the payment screen
                    // starts only when the response holds a non-null auth code.
                    manager.start(activity, LorreRel.getInstance().isSandbox(), authCode);
                }
            }

            @Override
            public void onFailure(LorreRelError error) {
                isBilling = false;

                if(listener != null) {
                    listener.onFailure(error);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (this.manager == null) {
            LorreRelLog.e("onActivityResult - managet is null.");

            return;
        }

        // The manager decides the outcome; onNothing is reported to the listener as a cancel, the
        // same as an explicit cancel.
        this.manager.isPurchaseSuccessfully(requestCode, resultCode, data, new LorreRelMycardManager.PurchaseResultListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                doPurchase(obj);
            }

            @Override
            public void onFail(String message) {
                isBilling = false;
                if(listener != null) {
                    listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, message));
                }
            }

            @Override
            public void onCancel() {
                isBilling = false;
                if(listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onNothing() {
                isBilling = false;
                if(listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        isBilling = false;
    }

    /**
     * Verifies a MyCard receipt with the server. The receipt, authCode and productId must all be
     * present; otherwise billing ends with an unknown-purchase error.
     */
    private void doPurchase(final JSONObject receipt) {
        LorreRelLog.d("purchase - " + receipt);

        if(receipt == null) {
            isBilling = false;
            if(listener != null) {
                listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, "receipt is empty. something wrong!"));
            }
            return;
        }

        if(TextUtils.isEmpty(authCode) || TextUtils.isEmpty(productId)) {
            isBilling = false;
            if(listener != null) {
                listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, "data insufficient!"));
            }

            return;
        }

        // A missing amount sends 0.0 and a missing currency sends an empty string; a receipt with
        // amount 150 sends 150.0.
        double price = 0.0d;
        if(receipt.has("amount")) {
            price = receipt.optDouble("amount");
        }

        String currency = "";
        if(receipt.has("currency")) {
            currency = receipt.optString("currency");
        }

        // The whole receipt JSON is sent as the receipt text, and the listener hears of success
        // only through sendChargeInfo.
        LorreRel.getInstance().doPurchase(LorreRelPaymentType.MYCARD, uniqueId, authCode, productId, receipt.toString(), "", currency, price, "", new LorreRelListener<String>() {
            @Override
            public void onSuccess(String result) {
                sendChargeInfo(receipt);
            }

            @Override
            public void onFailure(LorreRelError error) {
                isBilling = false;
                if(listener != null) {
                    listener.onFailure(error);
                }
            }
        });


    }

    private void sendChargeInfo(JSONObject receipt) {
        // isBilling is cleared first, so billing ends even when the receipt is null or there is no
        // listener.
        isBilling = false;

        if(receipt == null) {
            LorreRelLog.e("sendChargeInfo - receipt is null.");

            return;
        }

        if (listener != null) {
            LorreRelPurchaseInfo info = new LorreRelPurchaseInfo(uniqueId, authCode, receipt.toString());
            // The receipt's "myCardTradeNO" becomes the order id, with the auth code as fallback
            // when that key is absent.
            info.setOrderId(receipt.optString("myCardTradeNO", authCode));

            info.setProductId(productId);

            if(receipt.has("amount")) {
                // The price is copied as the receipt's own text, not reformatted as in the Google
                // flow.
                info.setPrice(receipt.optString("amount"));
            }

            if(receipt.has("currency")) {
                info.setCurrency(receipt.optString("currency"));
            }

            listener.onSuccess(info);
        }


    }
}
