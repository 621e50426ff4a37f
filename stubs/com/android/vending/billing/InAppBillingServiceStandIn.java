/*
 * Stand-in for Google Play's in-app billing service (the store app's side of
 * IInAppBillingService): Google Play can't be had on this host. It keeps a product catalogue in
 * memory and answers unpaid: a buy is cancelled by the buyer (response 1) and nothing is owned,
 * unless a test's own setPaid call says the buyer pays for that product. What it sells it signs
 * (SHA1withRSA) with the private key the test hands it. Its buy screen has no activity: the buy
 * intent's PendingIntent carries the answer the screen gives, for the test to hand back to the
 * activity as its result.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    private final Context mContext;
    private final PrivateKey mSigningKey;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
    private final Set<String> mPaid = new HashSet<String>();
    // sku -> {purchase data, signature}; the service is called from worker threads too, hence synchronized
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private int mOrders = 0;

    public InAppBillingServiceStandIn(Context context, PrivateKey signingKey) {
        mContext = context;
        mSigningKey = signingKey;
    }

    public synchronized void addProduct(String sku, String title, String description, String price, String currency,
                           long priceMicros) throws Exception {
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("description", description).put("price", price).put("price_currency_code", currency)
                .put("price_amount_micros", priceMicros));
    }

    /** The test's own say that the buyer pays for sku at the buy screen. */
    public synchronized void setPaid(String sku) {
        mPaid.add(sku);
    }

    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp is supported here; Google Play also answers 0 for subs.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku).toString());
            }
        }
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mCatalogue.containsKey(sku)) {
            return response(4);
        }
        if (mOwned.containsKey(sku)) {
            return response(7);
        }
        int order = ++mOrders;
        Intent answer = new Intent();
        if (!mPaid.contains(sku)) {
            answer.putExtra("RESPONSE_CODE", 1);
        } else {
            try {
                String data = new JSONObject().put("orderId", "standin." + order).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", "token." + sku + "." + order)
                        .toString();
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initSign(mSigningKey);
                sig.update(data.getBytes("UTF-8"));
                String signature = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
                mOwned.put(sku, new String[] {data, signature});
                answer.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                        .putExtra("INAPP_DATA_SIGNATURE", signature);
            } catch (Exception e) {
                return response(6);
            }
        }
        Bundle b = response(0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, order, answer, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    /**
     * Ignores type and continuationToken and returns every owned item at once with no
     * INAPP_CONTINUATION_TOKEN; Google Play pages long lists with that token.
     */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
            skus.add(e.getKey());
            data.add(e.getValue()[0]);
            signatures.add(e.getValue()[1]);
        }
        Bundle b = response(0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
            try {
                if (new JSONObject(e.getValue()[0]).getString("purchaseToken").equals(purchaseToken)) {
                    mOwned.remove(e.getKey());
                    return 0;
                }
            } catch (Exception ex) {
                return 6;
            }
        }
        return 8;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
