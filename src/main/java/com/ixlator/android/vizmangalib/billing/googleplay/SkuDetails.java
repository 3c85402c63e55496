/*
 * Parses one product listing from JSON. productId is required, and its absence throws
 * JSONException, while price and price_currency_code fall back to empty strings through optString.
 * The values are read once, in the constructor.
 */
package com.ixlator.android.vizmangalib.billing.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing as getSkuDetails answers it.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String priceCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.sku = o.getString("productId");
        this.price = o.optString("price");
        this.priceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
