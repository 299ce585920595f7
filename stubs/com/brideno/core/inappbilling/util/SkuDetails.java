/* Stand-in for the billing helper's product details; the stand-in store hands them out only for items a test marked owned with them. */
package com.brideno.core.inappbilling.util;

public class SkuDetails {
    String price;
    String description;

    public SkuDetails(String price, String description) {
        this.price = price;
        this.description = description;
    }

    public String getPrice() { return price; }
    public String getDescription() { return description; }
}
