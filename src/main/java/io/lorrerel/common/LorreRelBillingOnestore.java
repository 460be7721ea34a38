/*
 * Connecting to the ONE store purchase client starts everything. Once connected, it asks for the
 * details of each store item id from LorreRel's initialize data, keeps them as inventory, turns
 * standby on and finishes any owned purchases. Every purchase, new or left over, goes through
 * doPurchase, which reports it to the LorreRel server; doConsume then consumes it in the store,
 * and sendChargeInfo tells the listener. A 405 from the server is remembered in
 * createPurchase405Error and the purchase is still consumed, so the listener hears that error
 * instead of success. onActivityResult must be forwarded so the store can deliver the result of
 * the purchase screen.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing for ONE store, in the Galaxy backend's manner: the product details make it standby, an
 * owned copy of a product is finished before a new payment, and a purchase is consumed only after
 * the server accepts it (or answers 405).
 */
public class LorreRelBillingOnestore implements LorreRelBillingInterface {

    /**
     * API version passed on every purchase client call.
     */
    private static final int API_VERSION = 5;
    /**
     * Request code of the purchase screen; onActivityResult ignores any other code.
     */
    private static final int PURCHASE_REQUEST_CODE = 1001;

    private PurchaseClient purchaseClient;
    private List<ProductDetail> inventory;
    /**
     * Reused between calls and rebuilt only when its size differs from the inventory.
     */
    private LorreRelPurchaseDetailList detailList = new LorreRelPurchaseDetailList();
    private Activity activity;
    /**
     * False until product details arrive. Before then getDetails returns the unfilled list and
     * purchase refuses with a not ready error.
     */
    private boolean standby = false;

    private LorreRelPurchaseListener listener;
    /**
     * Set on a 405 answer and cleared by the next sendChargeInfo after it reports the error.
     */
    private LorreRelError createPurchase405Error;

    public LorreRelBillingOnestore(Activity activity, String publicKey, @NonNull LorreRelPurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;

        purchaseClient = new PurchaseClient(activity, publicKey);
        purchaseClient.connect(new PurchaseClient.ServiceConnectionListener() {
            @Override
            public void onConnected() {
                ArrayList<String> productIds = new ArrayList<>();
                // The ids are read from LorreRel's initialize data at connection time.
                for (InitializeV2Query.One item : LorreRel.getInstance().initializeData.initializeV2().itemlist().one()) {
                    productIds.add(item.store_item_id());
                }

                purchaseClient.queryProductsAsync(API_VERSION, productIds, PurchaseClient.PRODUCT_TYPE_INAPP, new PurchaseClient.QueryProductsListener() {
                    @Override
                    public void onSuccess(List<ProductDetail> productDetails) {
                        // Copied, so the inventory does not share the list the client handed over.
                        inventory = new ArrayList<>(productDetails);
                        LorreRelLog.d("inventory - " + inventory);
                        standby = true;
                        // Owned but unconsumed purchases are finished right after standby turns
                        // on.
                        queryPurchases();
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            // The purchase client reads the data and answers through the PurchaseFlowListener
            // given to launchPurchaseFlowAsync.
            purchaseClient.handlePurchaseData(data);
        } else if (listener != null) {
            // Any result other than OK from the purchase screen counts as a cancel.
            listener.onCancel();
        }
    }

    @Override
    public void onDestroy() {
        purchaseClient.terminate();
    }

    @Override
    public boolean isBilling() {
        return false;
    }

    @Override
    public LorreRelPurchaseDetailList getDetails() {
        if (!standby) {
            LorreRelLog.w("one store is not standby yet. return will empty");
            return detailList;
        }

        // Rebuilt only when the counts differ. With 3 products and an empty list it rebuilds;
        // later calls with 3 and 3 return the same list.
        if (inventory.size() != detailList.size()) {
            detailList.clear();
            for (ProductDetail item : inventory) {
                // The price string is passed both as text and parsed to a double.
                detailList.add(new LorreRelPurchaseDetailList.NChargeItem(
                        item.getProductId(),
                        item.getType(),
                        item.getPrice(),
                        Double.parseDouble(item.getPrice()),
                        item.getPriceCurrencyCode(),
                        item.getTitle()));
            }
        }

        return detailList;
    }

    @Override
    public void queryPurchases() {
        purchaseClient.queryPurchasesAsync(API_VERSION, PurchaseClient.PRODUCT_TYPE_INAPP, new PurchaseClient.QueryPurchaseListener() {
            @Override
            public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
                // Each owned purchase goes through the full server, consume and report path.
                for (PurchaseData purchase : purchaseDataList) {
                    LorreRelLog.v("retry Owned Products");
                    doPurchase(purchase);
                }
            }
        });
    }

    @Override
    public void purchase(@NonNull final String productId, @Nullable final String uniqueId, @Nullable String itemName, @Nullable String serverId, @Nullable String playerId) {
        if (!standby) {
            if (listener != null)
                listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_NOT_READY, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_get_billinginfo)));

            LorreRelLog.w("one store is not standby yet. ignore");
            return;
        }

        // An owned, unconsumed copy of the product is finished instead of starting a new payment.
        purchaseClient.queryPurchasesAsync(API_VERSION, PurchaseClient.PRODUCT_TYPE_INAPP, new PurchaseClient.QueryPurchaseListener() {
            @Override
            public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
                // Only the first owned purchase of the same product is finished, and that call
                // ends without starting a payment.
                for (PurchaseData purchase : purchaseDataList) {
                    if (productId.equals(purchase.getProductId())) {
                        LorreRelLog.d("found remained purchase! try to consume");
                        doPurchase(purchase);
                        return;
                    }
                }

                LorreRelLog.d("don't have remain purchase. try new flow.");
                purchaseClient.launchPurchaseFlowAsync(API_VERSION, activity, PURCHASE_REQUEST_CODE, productId, "",
                        PurchaseClient.PRODUCT_TYPE_INAPP, uniqueId, "", false, new PurchaseClient.PurchaseFlowListener() {
                            @Override
                            public void onSuccess(PurchaseData purchaseData) {
                                doPurchase(purchaseData);
                            }

                            @Override
                            public void onError(IapResult result) {
                                LorreRelLog.e("Payment Fail. code (" + result.getCode() + ")");
                                if (listener != null)
                                    listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR, "Payment Fail. code (" + result.getCode() + "), message (" + result.getDescription() + ")"));
                            }
                        });
            }
        });
    }

    /**
     * Linear search of the inventory; returns null before standby or for a product it does not
     * hold.
     */
    private ProductDetail findDetail(String productId) {
        if (inventory != null) {
            for (ProductDetail detail : inventory) {
                if (detail.getProductId().equals(productId)) {
                    return detail;
                }
            }
        }
        return null;
    }

    private void doPurchase(final PurchaseData purchase) {
        LorreRelLog.d("purchase - " + purchase.getPurchaseData());

        ProductDetail detail = findDetail(purchase.getProductId());
        // Without product details the server gets an empty currency and a price of 0.0.
        String currency = detail != null ? detail.getPriceCurrencyCode() : "";
        double price = detail != null ? Double.parseDouble(detail.getPrice()) : 0.0d;

        // Consumption waits for the server's answer to this report of the payload, signature,
        // product id and signed purchase data.
        LorreRel.getInstance().doPurchase(LorreRelPaymentType.ONE, purchase.getDeveloperPayload(), purchase.getSignature(), purchase.getProductId(),
                purchase.getPurchaseData(), "", currency, price, "", new LorreRelListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        doConsume(purchase);
                    }

                    @Override
                    public void onFailure(LorreRelError e) {
                        // Already recorded by the server: consume it so it does not come back.
                        if (e.getCode() == 405) {
                            LorreRelLog.w("provide item was failed in server. Consume the purchase in client because of processing it in server.");
                            // Kept so that, after consuming, the listener is told of the 405
                            // instead of success.
                            createPurchase405Error = new LorreRelError(e.getCode(), e.getMessage());
                            doConsume(purchase);
                            return;
                        }

                        // Any other server error leaves the purchase unconsumed, so queryPurchases
                        // or the next purchase of that product sends it again.
                        if (listener != null)
                            listener.onFailure(e);
                    }
                });
    }

    private void doConsume(final PurchaseData purchase) {
        purchaseClient.consumeAsync(API_VERSION, purchase, new PurchaseClient.ConsumeListener() {
            @Override
            public void onSuccess(PurchaseData purchaseData) {
                // The listener hears of the purchase only after consumption succeeds.
                sendChargeInfo(purchase);
            }

            @Override
            public void onError(IapResult result) {
                // A failed consume leaves the purchase owned, so the next query of owned purchases
                // sends it through again.
                LorreRelLog.e("Consume Fail. code - " + result.getCode());
                if (listener != null)
                    listener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_CONSUME_ERROR, "consume fail! code - " + result.getCode()));
            }
        });
    }

    private void sendChargeInfo(PurchaseData purchase) {
        // With no listener nothing is reported, although the purchase is already consumed.
        if (listener == null) {
            return;
        }

        LorreRelPurchaseInfo purchaseInfo = new LorreRelPurchaseInfo(purchase.getDeveloperPayload(), purchase.getSignature(), purchase.getPurchaseData());
        purchaseInfo.setOrderId(purchase.getOrderId());
        purchaseInfo.setProductId(purchase.getProductId());

        ProductDetail detail = findDetail(purchase.getProductId());
        // Currency, name and price stay unset when the product is not in the inventory.
        if (detail != null) {
            purchaseInfo.setCurrency(detail.getPriceCurrencyCode());
            purchaseInfo.setProductName(detail.getTitle());
            purchaseInfo.setPrice(detail.getPrice());
        }

        // After a 405 the listener gets that error instead of purchaseInfo. Clearing it lets the
        // next purchase report normally.
        if (createPurchase405Error != null) {
            listener.onFailure(createPurchase405Error);
            createPurchase405Error = null;
            return;
        }

        listener.onSuccess(purchaseInfo);
    }
}
