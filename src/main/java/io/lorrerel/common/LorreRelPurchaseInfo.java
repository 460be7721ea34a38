/*
 * Carries one finished purchase to the listener. The receipt triple of unique id, signature and
 * original JSON is fixed when the object is built. Order, currency, product and price details are
 * filled in later through setters, and each stays null until someone sets it. All values are
 * strings, price included, so nothing here parses or checks them.
 */
package io.lorrerel.common;

/**
 * What a finished purchase hands to LorreRelPurchaseListener.onSuccess.
 */
public class LorreRelPurchaseInfo {

    private String uniqueId;
    private String signature;
    private String originalJson;
    private String orderId;
    private String currency;
    private String productName;
    private String price;
    private String productId;
    /**
     * Kept apart from orderId: on the third-party page path, the page's orderid fills orderId and
     * its gamepotorderid fills this field.
     */
    private String lorrerelOrderId;

    /**
     * Only the receipt fields are taken here; every other field starts null.
     */
    public LorreRelPurchaseInfo(String uniqueId, String signature, String originalJson) {
        this.uniqueId = uniqueId;
        this.signature = signature;
        this.originalJson = originalJson;
    }

    public String getUniqueId() { return uniqueId; }
    public String getSignature() { return signature; }
    public String getOriginalJson() { return originalJson; }

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }

    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }

    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }

    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }

    public String getLorrerelOrderId() { return lorrerelOrderId; }
    public void setLorrerelOrderId(String lorrerelOrderId) { this.lorrerelOrderId = lorrerelOrderId; }

    @Override
    public String toString() {
        // Prints only six fields; signature, originalJson and lorrerelOrderId are left out of the
        // text.
        return "LorreRelPurchaseInfo{" +
                "productId='" + productId + '\'' +
                ", orderId='" + orderId + '\'' +
                ", price='" + price + '\'' +
                ", currency='" + currency + '\'' +
                ", productName='" + productName + '\'' +
                ", uniqueId='" + uniqueId + '\'' +
                '}';
    }
}
