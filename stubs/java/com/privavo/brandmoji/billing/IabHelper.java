/*
 * Stand-in for the in-app billing helper of the Play Store, which is not rebuilt here. It answers
 * unpaid: prices come from its own small price list, no purchase is owned and the purchase flow
 * fails. Only a test's own call to setPaid marks a SKU paid; that SKU's purchase flow then
 * succeeds with a Purchase naming it.
 */
package com.privavo.brandmoji.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final Map<String, String> PRICES = new HashMap<>();
    static {
        PRICES.put("pack.cats", "$0.99");
        PRICES.put("pack.dogs", "$1.99");
    }

    private static final Set<String> paid = new HashSet<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private boolean debugLog;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store takes the next payment for this SKU. */
    public static void setPaid(String sku) {
        paid.add(sku);
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
        Inventory inventory = new Inventory();
        if (querySkuDetails) {
            for (String sku : moreSkus) {
                String price = PRICES.get(sku);
                if (price != null) {
                    inventory.addSkuDetails(new SkuDetails(sku, price));
                }
            }
        }
        return inventory;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (debugLog) {
            Log.d("IabHelper", "launchPurchaseFlow " + sku);
        }
        if (paid.contains(sku)) {
            String json = "{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"developerPayload\":\"" + extraData + "\"}";
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(json));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Payment not completed"), null);
        }
    }

    /** The stand-in starts no activity, so no result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
