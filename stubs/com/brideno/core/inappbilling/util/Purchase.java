/* Stand-in for the billing helper's record of one purchase. */
package com.brideno.core.inappbilling.util;

public class Purchase {
    String sku;
    String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() { return sku; }
    public String getDeveloperPayload() { return developerPayload; }
}
