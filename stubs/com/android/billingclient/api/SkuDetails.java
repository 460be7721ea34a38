/* Stand-in for Google Play Billing's SkuDetails (com.android.billingclient.api), for builds and tests without Play. */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String title;

    SkuDetails(String sku, String type, String price, long priceAmountMicros, String priceCurrencyCode, String title) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Gives the title in this stub, unlike Play Billing, which returns the product's own
     * description.
     */
    public String getDescription() {
        return title;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " " + price;
    }
}
