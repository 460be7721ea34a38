/*
 * A list that is also the item type it holds: each NChargeItem is an immutable record of one
 * product. The record keeps the product id, store type, display price, numeric amount, currency,
 * title and description exactly as given, with nothing derived or checked. The list adds no
 * behaviour of its own to ArrayList.
 */
package io.lorrerel.common;

import java.util.ArrayList;

/**
 * The products a store or the server offers.
 */
public class LorreRelPurchaseDetailList extends ArrayList<LorreRelPurchaseDetailList.NChargeItem> {

    public static class NChargeItem {

        private final String productId;
        private final String type;
        /**
         * Display text such as "$4.99", kept beside amount; neither one is computed from the
         * other, so they can disagree if given so.
         */
        private final String price;
        private final double amount;
        private final String currency;
        private final String title;
        private final String description;

        /**
         * With no description the item gets an empty string, so getDescription returns "" rather
         * than null for items built this way.
         */
        public NChargeItem(String productId, String type, String price, double amount, String currency, String title) {
            this(productId, type, price, amount, currency, title, "");
        }

        public NChargeItem(String productId, String type, String price, double amount, String currency, String title, String description) {
            this.productId = productId;
            this.type = type;
            this.price = price;
            this.amount = amount;
            this.currency = currency;
            this.title = title;
            this.description = description;
        }

        public String getProductId() { return productId; }
        public String getType() { return type; }
        public String getPrice() { return price; }
        public double getAmount() { return amount; }
        public String getCurrency() { return currency; }
        public String getTitle() { return title; }
        public String getDescription() { return description; }

        @Override
        public String toString() {
            // Leaves out type and description, e.g. {gem_500, $4.99, 4.99 USD, 500 Gems}.
            return "{" + productId + ", " + price + ", " + amount + " " + currency + ", " + title + "}";
        }
    }
}
