/* Stand-in for ONE store IAP's ProductDetail (com.onestore.iap.api), for builds and tests without ONE store. */
package com.onestore.iap.api;

public class ProductDetail {

    private final String productId;
    private final String title;
    private final String price;
    private final String priceCurrencyCode;

    ProductDetail(String productId, String title, String price, String priceCurrencyCode) {
        this.productId = productId;
        this.title = title;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Fixed to "inapp" in this stub, where the real ProductDetail reports each product's own type,
     * such as a subscription.
     */
    public String getType() {
        return PurchaseClient.PRODUCT_TYPE_INAPP;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "ProductDetail: " + productId + " " + price + " " + priceCurrencyCode;
    }
}
