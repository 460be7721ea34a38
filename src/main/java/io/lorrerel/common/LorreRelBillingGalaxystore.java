/*
 * Connects the Samsung in-app purchase helper to the LorreRel billing interface. The constructor
 * loads product details asynchronously, sets the standby flag on success and then sends any owned
 * purchases through the server and consume steps. For a new purchase, purchase() checks the owned
 * list first and reuses a leftover purchase of the same product, otherwise it starts a payment.
 * Every purchase then follows doPurchase (server verification), then doConsume (store
 * consumption), then sendChargeInfo (listener report). The createPurchase405Error field carries a
 * server provisioning failure from doPurchase forward to sendChargeInfo.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

/**
 * Billing for GalaxyStore
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class LorreRelBillingGalaxystore implements LorreRelBillingInterface {
    // Obtained in the constructor and left null when the Samsung library class is absent, which is
    // why the purchase, consume and owned-list paths check it before use.
    private IapHelper mIapHelper;

    // Stays null until the product-details callback succeeds; getDetails treats null as "store not
    // initialized yet".
    private ArrayList<ProductVo> inventory;
    // Cache of inventory converted to NChargeItem entries, returned by getDetails and rebuilt only
    // when its size differs from inventory.
    private LorreRelPurchaseDetailList detailList;
    // Compared by string equality with each ConsumeVo status code to decide whether a consume
    // succeeded.
    private final String CONSUME_STATUS_SUCCESS = "0";
    private Activity activity;
    // Becomes true only inside the successful product-details callback; purchase() rejects calls
    // with CODE_PURCHASE_NOT_READY until then.
    private boolean standby = false;

    // Receives success, cancel and failure results; when it is null, doConsume shows a dialog
    // instead and sendChargeInfo reports nothing.
    private LorreRelPurchaseListener listener;
    // Set when the server answers 405 and cleared after sendChargeInfo reports it once, so a
    // consume that follows still ends in onFailure rather than onSuccess.
    private LorreRelError createPurchase405Error;


    // If the library is missing, it returns before any field is assigned, so listener, detailList
    // and mIapHelper stay null and later calls fall into their null or not-ready branches.
    public LorreRelBillingGalaxystore(Activity activity, String projectId, LorreRelStoreType storeType, LorreRelGraphQLRequest graphQLRequest, @NonNull final LorreRelPurchaseListener listener) {
        if (!LorreRelUtils.hasClass("com.samsung.android.sdk.iap.lib.helper.IapHelper")) {
            LorreRelLog.w("Not found Galaxystore library. Did you import a billing-galaxystore.arr file?");
            LorreRel.getInstance().safetyToast("Not found Galaxystore library. Did you import a billing-galaxystore.arr file?");
            return;
        }

        Log.i("version", "LorreRelGalaxyStore : "  + LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_galaxystore_version));

        this.activity = activity;
        this.listener = listener;
        detailList = new LorreRelPurchaseDetailList();

        mIapHelper = IapHelper.getInstance(LorreRel.getInstance().getApplicationContext());
        // The sandbox flag selects the test operation mode; otherwise production is used.
        mIapHelper.setOperationMode(LorreRel.getInstance().isSandbox() ? HelperDefine.OperationMode.OPERATION_MODE_TEST : HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);

        // The callback arrives asynchronously, so standby and inventory are still unset when the
        // constructor returns.
        mIapHelper.getProductsDetails("", new OnGetProductsDetailsListener() {
            @Override
            public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> arrayList) {
                // Success needs a non-null error object with code 0 and a non-null list; a null
                // error object is logged as a failure, not treated as success.
                if (null != errorVo && errorVo.getErrorCode() == 0 && arrayList != null) {
                    // The items are copied into a new list, so later getDetails calls read this
                    // list and not the one handed to the callback.
                    inventory = new ArrayList<>(arrayList);
                    for (ProductVo item : inventory) {
                        LorreRelLog.d("inventory - " + item.dump());
                    }
                    // standby is set before the owned-list replay, so a purchase() call made while
                    // that replay runs is accepted.
                    standby = true;
                    getOwnedList();
                } else if (null != errorVo) {
                    LorreRelLog.e("onGetProducts - _errorVo.getErrorCode() : " + errorVo.getErrorCode());
                } else {
                    LorreRelLog.e("onGetProducts - _errorVo is null");
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {

    }

    // Always returns false, whatever the initialization state.
    @Override
    public boolean isBilling() {
        return false;
    }

    /**
     * Get the Product list available for purchase
     * @return product list
     */
    @Override
    public LorreRelPurchaseDetailList getDetails () {
        // Only a warning is logged; execution continues and returns detailList, which is empty
        // until inventory arrives.
        if (!standby) {
            LorreRelLog.w("galaxy store is not standby yet. return will null");
        }

        try {
            if (inventory != null) {
                LorreRelLog.i("inventory - " + inventory.toString());
                // The cache is checked by size alone: with 3 products in inventory and 3 entries
                // in detailList, the cached list is returned without rebuilding.
                if (inventory.size() == detailList.size()) {
                    LorreRelLog.i("old detailList - " + detailList.toString());
                    return detailList;
                }

                // Cleared before rebuilding so entries from an earlier conversion are not
                // duplicated.
                detailList.clear();

                for (ProductVo item : inventory) {
                    detailList.add(new LorreRelPurchaseDetailList.NChargeItem(
                            item.getItemId(),
                            item.getType(),
                            item.getItemPriceString(),
                            item.getItemPrice(),
                            item.getCurrencyCode(),
                            item.getItemName()));
                }
                LorreRelLog.i("new detailList - " + detailList.toString());
            } else {
                LorreRelLog.w("inventory is null. maybe store is not initialized yet.");
            }
        } catch (Exception e) {
            LorreRelLog.e("getDetails error occurs", e);
        }

        return detailList;
    }

    /**
     * Obtain the Product information purchased by the user
     */
    @Override
    public void queryPurchases() {
        // Uses the same replay as the constructor, so every owned item goes through doPurchase
        // again and is reported through the listener.
        getOwnedList();
    }

    /**
     * Purchase Item
     * @param productId Product ID registered with the store
     * @param payload Payload information (randomly passed) for anti-disguising
     * @param deviceUniqueId N/A (use payload)
     */
    @Override
    public void purchase(@NonNull final String productId, @Nullable final String payload, final @Nullable String itemName, @Nullable
            final String passThroughParam, final @Nullable String deviceUniqueId
            ) {

        // The not-ready failure is reported before logging, and no store call is made.
        if (!standby) {
            if (listener != null)
                listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_NOT_READY, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_get_billinginfo)));

            LorreRelLog.w("galaxy store is not standby yet. ignore");
            return;
        }

        if (mIapHelper == null) {
            LorreRelLog.d("mIapHelper is not initialized");
            if (listener != null)
                listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, "mIapHelper is not initialized"));
            return;
        }

        // The owned list is fetched before paying so that an unconsumed earlier purchase of the
        // same product is finished instead of being charged again.
        mIapHelper.getOwnedList("item", new OnGetOwnedListListener() {
            @Override
            public void onGetOwnedProducts(ErrorVo _errorVo, ArrayList<OwnedProductVo> _ownedList) {
                LorreRelLog.v("getOwnedList");

                if (_errorVo != null && _errorVo.getErrorCode() == 0) {
                    if (_ownedList != null) {
                        LorreRelLog.i("onGetOwnedProducts: ");
                        boolean doPurchased = false;
                        for (int i = 0; i < _ownedList.size(); i++) {
                            OwnedProductVo purchase = _ownedList.get(i);

                            // Only the first owned entry whose item id matches productId is
                            // replayed; break stops the search.
                            if (productId.equals(purchase.getItemId())) {
                                LorreRelLog.d("found remained purchase! try to consume");
                                PurchaseVo purchaseVo = new PurchaseVo(purchase.getJsonString());
                                doPurchase(purchaseVo);
                                doPurchased = true;
                                break;
                            }
                        }

                        // Skips startPayment when a leftover purchase was found, so one call to
                        // purchase() never starts both flows.
                        if (doPurchased)
                            return;

                        LorreRelLog.d("don't have remain purchase. try new flow.");

                        // The payload is passed to the store unchanged; the result comes back in
                        // onPayment below.
                        mIapHelper.startPayment(productId, payload, false, new OnPaymentListener() {
                            @Override
                            public void onPayment(ErrorVo _errorVo, PurchaseVo _purchasedData) {
                                if (_errorVo != null && _errorVo.getErrorCode() == 0) {
                                    try {
                                        if (_purchasedData != null) {
                                            doPurchase(_purchasedData);
                                        } else {
                                            LorreRelLog.e("_purchaseVo: null");
                                            if (listener != null)
                                                listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, "_purchaseVo: null"));
                                        }
                                    } catch (Exception e) {
                                        // Exceptions here are only logged, and the listener gets
                                        // no callback for this purchase.
                                        LorreRelLog.e("onPayment: Exception ", e);
                                    }
                                } else {
                                    String message = "Payment Fail. error is null";
                                    if (_errorVo != null) {
                                        message = "Payment Fail. code (" + _errorVo.getErrorCode() + ")" + ", message (" + _errorVo.getErrorString() + ")";

                                        // error code 1: payment canceled by the user
                                        if (_errorVo.getErrorCode() == 1) {
                                            if (listener != null)
                                                listener.onCancel();
                                            return;
                                        }
                                    }

                                    LorreRelLog.e(message);
                                    if (listener != null)
                                        listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, message));
                                }
                            }
                        });

                    } else {
                        // A success code with a null list is reported as an unknown error, so the
                        // caller is not left waiting.
                        LorreRelLog.e("_ownedList is null. something wrong!");
                        if (listener != null)
                            listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, "_ownedList is null. something wrong!"));
                    }

                } else {
                    String message = "OwnedList Fail. error is null";
                    if (_errorVo != null) {
                        message = "OwnedList Fail. code (" + _errorVo.getErrorCode() + ")" + ", message (" + _errorVo.getErrorString() + ")";
                    }

                    LorreRelLog.e(message);
                    if (listener != null)
                        listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, message));
                }
            }
        });
    }

    // Called for new payments, for leftover purchases found by purchase(), and for every item
    // replayed by getOwnedList, so several calls can be pending at once.
    private void doPurchase(PurchaseVo purchaseVo) {
        if (purchaseVo == null) {
            LorreRelLog.e("purchase is null. something wrong.");
            return;
        }
        LorreRelLog.d("purchase - " + purchaseVo.dump());

        // Non-consumable purchases stop here with a warning; the listener is not notified.
        if (!purchaseVo.getIsConsumable()) {
            LorreRelLog.w("purchase is not consumable! - " + purchaseVo.dump());
            return;
        }

        String currencyCode     = purchaseVo.getCurrencyCode();
        double itemPrice        = purchaseVo.getItemPrice();

        // Sends the Galaxy receipt JSON, pass-through parameter, item id, currency and price to
        // the LorreRel server; only after the server answers does consumption start.
        LorreRel.getInstance().doPurchase(
                LorreRelPaymentType.GALAXY, purchaseVo.getPassThroughParam(), "" ,purchaseVo.getItemId(),
                purchaseVo.getJsonString(), "", currencyCode, itemPrice, "", new LorreRelListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // The purchase is consumed only after server success, so a server failure
                        // other than 405 leaves it owned and it reappears in later owned-list
                        // replays.
                        doConsume(purchaseVo);
                    }

                    @Override
                    public void onFailure(LorreRelError e) {
                        // [GALAXY] 프로비저닝 실패한 경우 예외처리
                        if (e.getCode() == 405) {
                            LorreRelLog.w("provide item was failed in server. Consume the purchase in client because of processing it in server.");
                            // The error is stored rather than reported here, so that the consume
                            // still runs and sendChargeInfo reports this failure in place of
                            // success.
                            createPurchase405Error = new LorreRelError(e.getCode(), e.getMessage());
                            doConsume(purchaseVo);
                            return;
                        }

                        if (listener != null) {
                            listener.onFailure(e);
                        }
                    }
                });
    }

    // Consumes one purchase by its purchase id and reports each result entry, sending successes on
    // to sendChargeInfo.
    private void doConsume(PurchaseVo purchase) {
        LorreRelLog.d("doConsume");

        if (mIapHelper == null) {
            LorreRelLog.d("mIapHelper is not initialized");
            if (listener != null)
                listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, "mIapHelper is not initialized"));
            return;
        }

        if (purchase == null) {
            LorreRelLog.e("purchase is null");
            return;
        }

        // doPurchase already filters non-consumables, so the else branch is only reached if this
        // method is called with a non-consumable purchase directly.
        if (purchase.getIsConsumable()) {
            mIapHelper.consumePurchasedItems(purchase.getPurchaseId(), new OnConsumePurchasedItemsListener() {
                @Override
                public void onConsumePurchasedItems(ErrorVo _errorVo, ArrayList<ConsumeVo> _consumeList) {
                    if (_errorVo != null && _errorVo.getErrorCode() == 0) {
                        try {
                            if (_consumeList != null) {
                                for (ConsumeVo consume : _consumeList) {
                                    // Each entry in the result list is handled on its own, so a
                                    // list with two successful entries calls sendChargeInfo twice.
                                    if (consume.getStatusCode().equals(CONSUME_STATUS_SUCCESS)) {
                                        // With no listener to inform, a dialog is shown instead;
                                        // it is posted to the UI thread because Android dialogs
                                        // must be built and shown there.
                                        if (listener == null && activity != null) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        new AlertDialog.Builder(activity)
                                                                .setMessage(LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_reconsume))
                                                                .setPositiveButton(LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.common_ok), new DialogInterface.OnClickListener() {
                                                                    @Override public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
                                                                }).create().show();
                                                    } catch (Exception e) {
                                                        // A failure to show the dialog is logged and does
                                                        // not stop the charge report below.
                                                        LorreRelLog.e("", e);
                                                    }
                                                }
                                            });
                                        }
                                        // Runs even when the listener is null; sendChargeInfo then
                                        // does nothing.
                                        sendChargeInfo(purchase);
                                    } else {
                                        LorreRelLog.e("Consume Fail. statuscode - " + consume.getStatusCode());
                                        if (listener != null)
                                            listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, "consume fail! statuscode - " + consume.getStatusCode()));
                                    }

                                }
                            } else {
                                LorreRelLog.e("_consumeList is null. something wrong!");
                                if (listener != null)
                                    listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, "_consumeList is null. something wrong!"));
                            }
                        } catch (Exception e) {
                            LorreRelLog.e("onConsumePurchasedItems: Exception ", e);
                        }
                    } else {
                        // A null error object or a non-zero code both end as
                        // CODE_PURCHASE_UNKNOWN_ERROR, with the store's code and message when
                        // present.
                        String message = "Consume Fail. error is null";
                        if (_errorVo != null) {
                            message = "Consume Fail. code (" + _errorVo.getErrorCode() + ")" + ", message (" + _errorVo.getErrorString() + ")";
                        }

                        LorreRelLog.e(message);
                        if (listener != null)
                            listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, message));
                    }

                }
            });
        } else {
            // Only support consume now
            LorreRelLog.i("only support consume now. ignored.");
        }
    }

    // Builds the purchase info from the consumed purchase and sends it to the listener, unless a
    // stored 405 error is pending.
    private void sendChargeInfo(PurchaseVo purchaseVo) {
        LorreRelLog.d("sendChargeInfo");

        if (purchaseVo == null) {
            LorreRelLog.e("purchase is null");
            return;
        }

        if (listener != null) {
            String currencyCode = purchaseVo.getCurrencyCode();
            String itemName     = purchaseVo.getItemName();
            double itemPrice    = purchaseVo.getItemPrice();

            // The receipt JSON is stored as purchase data and the payment id becomes the order id.
            LorreRelPurchaseInfo purchaseInfo = new LorreRelPurchaseInfo(purchaseVo.getPassThroughParam(), "", purchaseVo.getJsonString());
            purchaseInfo.setOrderId(purchaseVo.getPaymentId());
            purchaseInfo.setCurrency(currencyCode);
            purchaseInfo.setProductName(itemName);
            // The double price is turned into text by concatenation, for example 1.99 gives "1.99"
            // and 1000.0 gives "1000.0".
            purchaseInfo.setPrice(itemPrice+"");
            purchaseInfo.setProductId(purchaseVo.getItemId());

            LorreRelLog.v(purchaseInfo.toString());

            // [GALAXY] 프로비저닝 실패한 경우 예외처리
            if (createPurchase405Error != null) {
                listener.onFailure(createPurchase405Error);
                createPurchase405Error = null;
                return;
            }

            listener.onSuccess(purchaseInfo);
        }
    }

    // Replays every owned item through doPurchase; errors here are only logged and never reach the
    // listener.
    private void getOwnedList() {
        LorreRelLog.v("getOwnedList");

        if (mIapHelper == null) {
            LorreRelLog.w("mIapHelper is null. ignored");
            return;
        }

        mIapHelper.getOwnedList("item", new OnGetOwnedListListener() {
            public void onGetOwnedProducts(ErrorVo _errorVo, ArrayList<OwnedProductVo> _ownedList) {
                // Success needs a non-null error object with code 0, the same test as the other
                // store callbacks.
                if (_errorVo != null && _errorVo.getErrorCode()== 0) {
                    if (_ownedList != null) {
                        for (int i = 0; i<_ownedList.size(); i++) {
                            OwnedProductVo purchase = _ownedList.get(i);
                            // Null entries in the owned list are skipped; every other entry is
                            // converted to a PurchaseVo from its JSON and sent to doPurchase.
                            if(purchase != null) {
                                LorreRelLog.v("retry Owned Products");
                                PurchaseVo purchaseVo = new PurchaseVo(purchase.getJsonString());
                                doPurchase(purchaseVo);
                            }
                        }
                    }
                } else if (_errorVo != null) {
                    LorreRelLog.d("getOwnedList: IAP_ERROR code["
                    + _errorVo.getErrorCode() + "], message["
                    + _errorVo.getErrorString() + "]");
                } else {
                    LorreRelLog.d("getOwnedList: error is null");
                }
            }
        });
    }
}
