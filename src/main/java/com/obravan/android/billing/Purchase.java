/*
 * Wraps one purchase's JSON as the billing service sent it, parsed once in the constructor, and
 * exposes its fields by name. The raw text and signature are kept alongside, so the signature can
 * be checked against the exact text it covers.
 */
package com.obravan.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its signed JSON and that signature.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Malformed JSON throws JSONException here, so no Purchase is made from unparsable data.
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        // optString yields an empty string for a missing key, and optLong below yields 0.
        return mJson.optString("orderId");
    }

    public String getPackageName() {
        return mJson.optString("packageName");
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public long getPurchaseTime() {
        return mJson.optLong("purchaseTime");
    }

    public String getDeveloperPayload() {
        return mJson.optString("developerPayload");
    }

    public String getToken() {
        return mJson.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
