/* Stand-in for Samsung IAP's BaseVo (com.samsung.android.sdk.iap.lib.vo), for builds and tests without Galaxy Store. */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product fields every value object reads from its JSON.
 */
public class BaseVo {

    protected JSONObject json;
    private final String jsonString;

    public BaseVo(String jsonString) {
        this.jsonString = jsonString;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            json = new JSONObject();
        }
    }

    public String getItemId() {
        return json.optString("mItemId");
    }

    public String getItemName() {
        return json.optString("mItemName");
    }

    public double getItemPrice() {
        return json.optDouble("mItemPrice");
    }

    public String getItemPriceString() {
        return json.optString("mItemPriceString");
    }

    public String getCurrencyCode() {
        return json.optString("mCurrencyCode");
    }

    public String getType() {
        return json.optString("mType");
    }

    public boolean getIsConsumable() {
        return "Y".equals(json.optString("mConsumableYN"));
    }

    public String getJsonString() {
        return jsonString;
    }

    /**
     * Returns the raw JSON here; Samsung IAP's dump gives the fields as labelled lines of text.
     */
    public String dump() {
        return jsonString;
    }
}
