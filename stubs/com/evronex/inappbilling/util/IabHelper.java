// Stand-in for the in-app billing helper's IabHelper (com.evronex.inappbilling.util). The store's
// billing service is not rebuilt, so this helper answers unpaid: setup succeeds, and a purchase
// ends as cancelled by the user (the listener gets a failure result). Only a test's own call to
// setNextPurchaseForTest makes the next purchase succeed; nothing in the app calls it. A purchase
// made is owned (in the inventory) until it is consumed. Results arrive on the main looper, as the
// store's answers do.
package com.evronex.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int IABHELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static String nextPurchaseSignature = null;
    private static final Map<String, Purchase> owned = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The key is ignored. The real helper checks each purchase's signature against it, and this
     * one checks none.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: the next purchase succeeds, signed with the given signature. */
    public static void setNextPurchaseForTest(String signature) {
        nextPurchaseSignature = signature;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Unlike the real helper, nothing checks that setup finished or that no other operation is
     * running, and act and requestCode go unused.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, final String extraData) {
        final String signature = nextPurchaseSignature;
        nextPurchaseSignature = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (signature == null) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
                    return;
                }
                String json;
                try {
                    json = new JSONObject().put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0).put("developerPayload", extraData).toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                Purchase purchase = new Purchase(sku, json, signature);
                synchronized (owned) {
                    owned.put(sku, purchase);
                }
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory;
                synchronized (owned) {
                    inventory = new Inventory(owned);
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (owned) {
                    owned.remove(purchase.getSku());
                }
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    /** No store activity is ever started, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
