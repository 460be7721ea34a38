/*
 * Wraps the Google Play billing client for consumable in-app items: it loads SKU details for the
 * store item ids in the initialization data, and only after they arrive does it accept purchases.
 * A purchase either replays an earlier unconsumed purchase of the same product or starts a new
 * flow. Each purchase then goes to LorreRel's server for verification, is consumed on success, and
 * is reported to the purchase listener with the price and currency looked up in the loaded SKU
 * details. The caller's unique id is carried between these steps in shared preferences keyed by
 * product id, and isBilling marks the span from launch to the end of consumption or an error.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import io.lorrerel.billing.BillingManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LorreRelBillingGoogle implements LorreRelBillingInterface {

    /**
     * Prefix for the shared-preference keys that hold a purchase's unique id; for product
     * "gem_100" the key is "iap_gem_100". It is written in purchase, read in doPurchase and
     * sendChargeInfo, and removed after a successful consume.
     */
    private final String SHARED_PREFIX = "iap_";
    /**
     * Set when the server answers verification with code 405 so that the purchase is still
     * consumed; sendChargeInfo then reports this error instead of success and clears it, so it
     * applies to one charge only.
     */
    private LorreRelError createPurchase405Error;

    private BillingManager billingManager;
    /**
     * Receives the setup, purchase, consume and error callbacks from BillingManager; it must exist
     * before BillingManager is built because the manager takes it in its constructor.
     */
    private final UpdateListener updateListener;
    private Activity activity;
    /**
     * Item list handed out by getDetails; the same instance is cleared and refilled, never
     * replaced.
     */
    private LorreRelPurchaseDetailList detailList;

    /**
     * SKU details from the last successful query; null until setup finishes with an OK response,
     * and used for price and currency lookups.
     */
    private List<SkuDetails> inventory;
    /**
     * Becomes true once SKU details have loaded; purchase refuses to run until then.
     */
    private boolean standby = false;
    /**
     * True from launching or replaying a purchase until consumption ends, a billing error arrives,
     * or server verification fails with a code other than 405.
     */
    private boolean isBilling = false;

    private LorreRelPurchaseListener listener;

    public LorreRelBillingGoogle(Activity activity, String publicKey, @NonNull LorreRelPurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.updateListener = new UpdateListener();
        this.billingManager = new BillingManager(activity, publicKey, updateListener);
        this.detailList = new LorreRelPurchaseDetailList();
    }

    @Override
    public boolean isBilling() {
        return isBilling;
    }

    @Override
    public void onDestroy() {
        LorreRelLog.d("onDestroy");
        billingManager.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Converts the loaded SKU details into LorreRelPurchaseDetailList items and returns the shared
     * detailList. Before the details arrive it only logs a warning and returns detailList as it
     * stands.
     */
    @Nullable
    @Override
    public LorreRelPurchaseDetailList getDetails() {
        if(!standby) {
            LorreRelLog.w("google store is not standby yet. return will null");

        }

        try {

            if (inventory != null) {
                LorreRelLog.i("inventory - " + inventory.toString());
                // Equal sizes are taken to mean the list is current: with 3 SKUs loaded and 3
                // items cached, the cached list is returned without comparing contents.
                if(inventory.size() == detailList.size()) {
                    LorreRelLog.i("old detailList - " + detailList.toString());
                    return detailList;
                }

                // Counts differ, so the list is cleared and rebuilt in inventory order.
                detailList.clear();

                for (SkuDetails detail : inventory) {
                    detailList.add(new LorreRelPurchaseDetailList.NChargeItem(detail.getSku(),
                            detail.getType(),
                            detail.getPrice(),
                            detail.getPriceAmountMicros(),
                            detail.getPriceCurrencyCode(),
                            detail.getTitle(),
                            detail.getDescription()
                    ));

                }

                LorreRelLog.i("new detailList - " + detailList.toString());

            }
        } catch (Exception e) {
            // An exception partway through the loop leaves detailList partly filled, and that list
            // is still returned.
            LorreRelLog.e("getDetails error occurs", e);
        }

        return detailList;
    }

    @Override
    public void purchase(@NonNull String productId, @Nullable String uniqueId, @Nullable String itemName, @Nullable String serverId, @Nullable String playerId) {
        LorreRelLog.d("purchase - " + productId + ", " + uniqueId + ", isBilling = " + isBilling );
        // Before SKU details have loaded, the listener gets a not-ready error and nothing starts.
        if(!standby) {
            if(listener != null) {
                listener.onFailure(new LorreRelError(
                        LorreRelError.CODE_PURCHASE_NOT_READY,
                        LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_get_billinginfo))
                );
            }
            LorreRelLog.w("google store is not standby yet. ignore");
            return;
        }
        try {

            // Consume remain item
            Purchase.PurchasesResult queryAlreadyPurchasesResult = billingManager.queryPurchasesOnCharge();
            boolean alreadyPurchased = false;
            if (queryAlreadyPurchasesResult!= null) {
                List<Purchase> alreadyPurchases = queryAlreadyPurchasesResult.getPurchasesList();
                for (Purchase alreadyPurchase : alreadyPurchases) {
                    LorreRelLog.d("remain purchase - " + alreadyPurchase);

                    if(productId.equals(alreadyPurchase.getSku())) {
                        alreadyPurchased = true;
                        LorreRelLog.d("found remained purchase! try to consume");
                        doPurchase(alreadyPurchase);
                        break;
                    }
                }
            }

            if(alreadyPurchased == true) {
                this.isBilling = true;
                return;
            }

            LorreRelLog.d("don't have remain purchase. try new flow.");
            // The unique id is saved before launching because the result arrives asynchronously
            // and doPurchase reads the id back from preferences.
            LorreRelSharedPref.set(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", this.SHARED_PREFIX + productId, uniqueId);
            billingManager.initiatePurchaseFlow(productId, BillingClient.SkuType.INAPP);
            this.isBilling = true;
        }  catch (Exception e) {
            LorreRelLog.e("purchase error", e);

            if(listener != null) {
                listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_unknown_error)));
            }
        }

    }

    @Override
    public void queryPurchases() {
        // BillingManager is asked for owned purchases only when its client reports OK; otherwise
        // the call is silently skipped.
        if (this.billingManager != null
                && this.billingManager.getBillingClientResponseCode()
                == BillingClient.BillingResponse.OK) {
            this.billingManager.queryPurchases();
        }
    }

    /**
     * Routes BillingManager callbacks into the verify, consume and report steps, using the outer
     * object's fields.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {

        @Override
        public void onBillingClientSetupFinished() {
            LorreRelLog.d("onBillingClientSetupFinished");

            try {
                // Builds the SKU id list from the Google entries of the initialization item list;
                // if that data is missing, the exception is logged and standby stays false.
                List<String> skuList = new ArrayList<>();

                for (InitializeV2Query.Google item : LorreRel.getInstance().initializeData.initializeV2().itemlist().google()) {
                    skuList.add(item.store_item_id());
                }

                LorreRelLog.d("skuList - " + skuList.toString());
                billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList,
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

                                // Only an OK response that carries a list makes the store ready;
                                // any other response leaves standby false, so purchase keeps
                                // refusing.
                                if (responseCode == BillingClient.BillingResponse.OK
                                        && skuDetailsList != null) {

                                    inventory = new ArrayList<>(skuDetailsList);
                                    LorreRelLog.d(inventory.toString());
                                    // Owned purchases are queried only after inventory is set, so
                                    // any leftover purchase can find its price there; standby is
                                    // set last.
                                    billingManager.queryPurchases();
                                    standby = true;
                                }

                            }
                        });
            } catch (Exception e) {
                LorreRelLog.e("query sku error!", e);
            }
        }

        @Override
        public void onConsumeFinished(final Purchase purchase, int result) {
            LorreRelLog.d("Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result == BillingClient.BillingResponse.OK) {
                LorreRelLog.d("Consumption successful. Provisioning.");

                // Without a listener, tell the user the pending purchase was delivered
                if (listener == null) {
                    if(activity != null) {
                        // The dialog is posted to the UI thread because Android views must be
                        // created and shown there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                            .setMessage(LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_reconsume))
                                            .setPositiveButton(LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.common_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.create().show();
                                } catch (Exception e) {
                                    LorreRelLog.e("", e);
                                }
                            }
                        });
                    }
                }

                // This runs before the preference entry is removed because sendChargeInfo reads
                // the unique id from that entry.
                sendChargeInfo(purchase);
                // remove cached data
                LorreRelSharedPref.remove(LorreRel.getInstance().getApplicationContext(),
                        "name_gamepotcommon",
                        SHARED_PREFIX + purchase.getSku());

            } else {
                if(listener != null) {
                    listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_CONSUME_ERROR, "comsume error. code(" + result + ")"));
                }
            }

            isBilling = false;
            LorreRelLog.d("End consumption flow.");
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {

            LorreRelLog.d("onPurchasesUpdated");
            // Each reported purchase goes through doPurchase, and isBilling is set before each
            // call.
            for (Purchase purchase : purchases) {

                LorreRelLog.d("try consume");
                isBilling = true;
                doPurchase(purchase);
            }

        }

        @Override
        public void onBillingError(int errCode) {
            LorreRelLog.d("onBillingError - " + errCode);
            if(listener != null) {
                String billingError = "";

                switch (errCode) {
                    case BillingClient.BillingResponse.USER_CANCELED:
                        billingError = LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_google_usercancel);
                        break;
                    case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                        billingError = LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_google_itam_unavailable);
                        break;
                    case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                        billingError = LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_google_item_alreay_owned);
                        break;
                    case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                        billingError = LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_google_item_not_owned);
                        break;
                    default:
                        // Unlisted codes keep the raw number; for example, code 6 gives the
                        // general message followed by " code(6)".
                        billingError = LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_google_etc) + " code(" + errCode + ")";
                        break;
                }

                isBilling = false;


                if(errCode == BillingClient.BillingResponse.USER_CANCELED) {
                    listener.onCancel();
                } else {
                    listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, billingError));
                }
            }
        }
    }

    /**
     * Builds the purchase info for the listener from the Purchase plus the title, currency and
     * price of the matching SKU; with no match, title and currency stay empty and no price is set.
     */
    private void sendChargeInfo(Purchase purchase) {
        if(listener != null) {
            String itemName = "";
            String currency = "";
            long productPrice = 0;
            try {
                // getDetails also rebuilds detailList here when its size differs from inventory;
                // the match itself is found by scanning inventory for the SKU.
                if (getDetails() != null && inventory != null) {
                    for (SkuDetails skuDetails : inventory) {
                        if (skuDetails.getSku().equals(purchase.getSku())) {
                            currency = skuDetails.getPriceCurrencyCode();
                            itemName = skuDetails.getTitle();
                            productPrice = skuDetails.getPriceAmountMicros();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                LorreRelLog.e("sendChargeInfo error", e);
            }

            String uniqueId = LorreRelSharedPref.get(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", SHARED_PREFIX + purchase.getSku() , "");
            LorreRelPurchaseInfo info = new LorreRelPurchaseInfo(uniqueId, purchase.getSignature(), purchase.getOriginalJson());
            info.setOrderId(purchase.getOrderId());
            info.setCurrency(currency);
            info.setProductName(itemName);

            // Prices come in micros: 1990000 divided by 1000000 is 1.99, and the pattern keeps at
            // most six decimals with no trailing zeros, giving "1.99". Zero is treated as no
            // price, and the price stays unset.
            if(productPrice != 0) {
                DecimalFormat df = new DecimalFormat("#.######");
                info.setPrice(df.format((double) productPrice / 1000000));
            }

            info.setProductId(purchase.getSku());

            // A stored 405 error replaces the success report even though the purchase was
            // consumed, and it is cleared so the next charge reports normally.
            if (this.createPurchase405Error != null) {
                listener.onFailure(this.createPurchase405Error);
                this.createPurchase405Error = null;
            } else {
                listener.onSuccess(info);
            }

        }
    }

    /**
     * Sends a purchase to LorreRel's server for verification with the saved unique id, signature,
     * original JSON, currency and price; only after the server accepts, or answers 405, is the
     * purchase consumed, which leads to onConsumeFinished.
     */
    private void doPurchase(final Purchase purchase) {
        LorreRelLog.d("purchase - " + purchase.getOriginalJson());
        LorreRelLog.d("signature - " + purchase.getSignature());

        String currency = "";
        double productPrice = 0.0d;

        Context context = LorreRel.getInstance().getApplicationContext();
        // This is an empty string when no id was saved for this SKU, for example when purchase()
        // never ran for this product.
        String uniqueId = LorreRelSharedPref.get(context, "name_gamepotcommon", SHARED_PREFIX + purchase.getSku(), "");
        LorreRelLog.d("sharedUniqueId : " + uniqueId);

        try {
            if (getDetails() != null && inventory != null) {
                for (SkuDetails skuDetails : inventory) {
                    if (skuDetails.getSku().equals(purchase.getSku())) {
                        currency = skuDetails.getPriceCurrencyCode();
                        // The price stays in micros here, for example 1990000.0, unlike the
                        // divided value in sendChargeInfo.
                        productPrice = skuDetails.getPriceAmountMicros();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LorreRelLog.e("doPurchase error", e);
        }

        // purchase
        LorreRel.getInstance().doPurchase(LorreRelPaymentType.GOOGLE, uniqueId, purchase.getSignature(), purchase.getSku(), purchase.getOriginalJson(), "", currency, productPrice, "", new LorreRelListener<String>() {
            @Override
            public void onSuccess(String result) {
                billingManager.consumeAsync(purchase);
            }

            @Override
            public void onFailure(LorreRelError error) {
                // A 405 still consumes the purchase and keeps the error for sendChargeInfo; any
                // other failure leaves the purchase unconsumed, reports the error and ends
                // billing.
                if(error.getCode() == 405) {
                    LorreRelLog.w("provide item was failed in server. Consume the purchase in client because of processing it in server.");
                    createPurchase405Error = new LorreRelError(error.getCode(), error.getMessage());
                    billingManager.consumeAsync(purchase);
                } else {
                    if(listener != null) {
                        listener.onFailure(error);
                    }

                    isBilling = false;
                }
            }
        });
    }

}
