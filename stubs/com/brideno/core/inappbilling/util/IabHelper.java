/*
 * Stand-in for the Google Play in-app billing helper, which this machine cannot reach. It answers
 * as the store would for a user who has bought nothing: setup succeeds, an inventory holds no
 * purchase and no SKU details, and a purchase flow ends with a failure result and no Purchase.
 * Only a test's own call to markOwned makes an item owned; then the inventory holds it (with the
 * price and description the store sells it for, when markOwned was given them) and a purchase
 * flow for it completes. Each answer goes through the listener that was handed in.
 */
package com.brideno.core.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> ownedSkus = new HashSet<String>();
    private static final Map<String, SkuDetails> ownedSkuDetails = new HashMap<String, SkuDetails>();

    private boolean disposed = false;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store now reports this SKU as owned by the user. */
    public static void markOwned(String sku) {
        ownedSkus.add(sku.toLowerCase());
    }

    /** For tests only: the store now reports this SKU as owned, and its details (price, description). */
    public static void markOwned(String sku, String price, String description) {
        markOwned(sku);
        ownedSkuDetails.put(sku.toLowerCase(), new SkuDetails(price, description));
    }

    /** For tests only: the store forgets every owned SKU. */
    public static void clearOwned() {
        ownedSkus.clear();
        ownedSkuDetails.clear();
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void flagEndAsync() {
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        Inventory inventory = new Inventory();
        for (String sku : ownedSkus) inventory.addPurchase(new Purchase(sku, ""));
        if (querySkuDetails) {
            for (Map.Entry<String, SkuDetails> details : ownedSkuDetails.entrySet()) inventory.addSkuDetails(details.getKey(), details.getValue());
        }
        if (listener != null) listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (listener == null) return;
        if (sku != null && ownedSkus.contains(sku.toLowerCase())) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku.toLowerCase(), extraData));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not available here"), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }
}
