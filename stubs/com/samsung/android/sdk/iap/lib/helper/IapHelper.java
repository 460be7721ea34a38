/* Stand-in for Samsung IAP's IapHelper (com.samsung.android.sdk.iap.lib.helper), for builds and tests without Galaxy Store. */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The Galaxy Store account of the device: a catalogue and the purchases owned (kept until
 * consumed). Answers arrive on the main thread.
 */
public class IapHelper {

    private static final String[] CATALOGUE = {
            "{\"mItemId\":\"gem_100\",\"mItemName\":\"100 Gems\",\"mItemPrice\":0.99,\"mItemPriceString\":\"$0.99\",\"mCurrencyCode\":\"USD\",\"mType\":\"item\",\"mConsumableYN\":\"Y\"}",
            "{\"mItemId\":\"gem_500\",\"mItemName\":\"500 Gems\",\"mItemPrice\":4.99,\"mItemPriceString\":\"$4.99\",\"mCurrencyCode\":\"USD\",\"mType\":\"item\",\"mConsumableYN\":\"Y\"}"
    };

    private static final List<String> owned = new ArrayList<>();
    private static boolean nextPaymentPaid = false;
    private static int payments = 0;
    private static IapHelper instance;

    /** Test switch: the next payment is paid instead of cancelled by the user. */
    public static void setNextPaymentPaid(boolean paid) {
        nextPaymentPaid = paid;
    }

    /** The purchase json of every purchase owned and not yet consumed (live list). */
    public static List<String> owned() {
        return owned;
    }

    public static IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    /** Test and production mode answer alike here: only the test switch pays. */
    public void setOperationMode(HelperDefine.OperationMode mode) {
    }

    /** An empty id list asks for every product; otherwise ids are separated by commas. */
    public void getProductsDetails(String itemIds, final OnGetProductsDetailsListener listener) {
        final ArrayList<ProductVo> products = new ArrayList<>();
        List<String> ids = Arrays.asList(itemIds.split(","));
        for (String item : CATALOGUE) {
            ProductVo product = new ProductVo(item);
            if (itemIds.isEmpty() || ids.contains(product.getItemId())) {
                products.add(product);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGetProducts(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), products);
            }
        });
    }

    /**
     * productType is ignored: every owned purchase is listed, where Samsung IAP filters by the
     * type asked for.
     */
    public void getOwnedList(String productType, final OnGetOwnedListListener listener) {
        final ArrayList<OwnedProductVo> list = new ArrayList<>();
        for (String purchase : owned) {
            list.add(new OwnedProductVo(purchase));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGetOwnedProducts(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), list);
            }
        });
    }

    /**
     * showSuccessDialog is ignored and no payment screen is shown; whether a known item is paid
     * rests only on setNextPaymentPaid, which is reset after every call.
     */
    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, final OnPaymentListener listener) {
        ErrorVo error = new ErrorVo(HelperDefine.IAP_PAYMENT_IS_CANCELED, "Payment canceled");
        PurchaseVo purchase = null;
        String item = find(itemId);
        if (item == null) {
            error = new ErrorVo(HelperDefine.IAP_ERROR_PRODUCT_DOES_NOT_EXIST, "Product does not exist");
        } else if (nextPaymentPaid) {
            try {
                JSONObject json = new JSONObject(item)
                        .put("mPaymentId", "TPMTID" + (++payments))
                        .put("mPurchaseId", UUID.randomUUID().toString())
                        .put("mPassThroughParam", passThroughParam);
                owned.add(json.toString());
                purchase = new PurchaseVo(json.toString());
                error = new ErrorVo(HelperDefine.IAP_ERROR_NONE, "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        nextPaymentPaid = false;

        final ErrorVo errorVo = error;
        final PurchaseVo purchaseVo = purchase;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(errorVo, purchaseVo);
            }
        });
    }

    /** Purchase ids are separated by commas. Status "0" is consumed, "1" not owned. */
    public void consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        // Consumes from the in-memory owned list instead of asking Galaxy Store, so only statuses
        // "0" and "1" ever come back.
        final ArrayList<ConsumeVo> consumed = new ArrayList<>();
        for (String purchaseId : purchaseIds.split(",")) {
            String status = "1";
            for (String purchase : owned) {
                if (new PurchaseVo(purchase).getPurchaseId().equals(purchaseId)) {
                    owned.remove(purchase);
                    status = "0";
                    break;
                }
            }
            consumed.add(new ConsumeVo(status));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumePurchasedItems(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), consumed);
            }
        });
    }

    private static String find(String itemId) {
        for (String item : CATALOGUE) {
            if (new ProductVo(item).getItemId().equals(itemId)) {
                return item;
            }
        }
        return null;
    }
}
