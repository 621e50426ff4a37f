package com.obravan.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the billing service describes it, read from one entry of its DETAILS_LIST.
 */
public class SkuDetails {
    private final JSONObject mJson;

    public SkuDetails(String json) throws JSONException {
        // Malformed JSON throws here; missing fields later read as "".
        mJson = new JSONObject(json);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getType() {
        return mJson.optString("type");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    public String getPrice() {
        return mJson.optString("price");
    }

    public String getPriceCurrencyCode() {
        return mJson.optString("price_currency_code");
    }

    /** Millionths of the currency unit, as the service sends them. */
    public String getPriceAmountMicros() {
        // Kept as text, e.g. a price of 1.99 arrives as "1990000"; parse it before doing
        // arithmetic.
        return mJson.optString("price_amount_micros");
    }
}
