/*
 * Holds the details attached to a purchase and converts them to and from JSON. toJson builds the
 * text by concatenating the raw arguments. fromJson reads it back with optInt and optString, so
 * absent keys become 0 or an empty string. Only productType and userId have getters.
 */
package com.ixlator.android.vizmangalib.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo {

    private int productType;

    private String userId;

    private String price;

    private String priceCurrencyCode;

    private String seriesTitle;


    public PurchaseInfo(int productType, String userId, String price, String currencyCode, String seriesTitle) {

        this.productType = productType;
        this.userId = userId;
        this.price = price;
        this.priceCurrencyCode = currencyCode;
        this.seriesTitle = seriesTitle;
    }


    public int getProductType() {
        return productType;
    }

    public String getUserId() {
        return userId;
    }

    public static final PurchaseInfo fromJson(String jsonString) throws JSONException {

        JSONObject json = new JSONObject(jsonString);
        int productType = json.optInt("productType");
        String userId = json.optString("userId");
        String price = json.optString("price");
        String currencyCode = json.optString("priceCurrencyCode");
        String seriesTitle = json.optString("seriesTitle");

        PurchaseInfo purchaseInfo = new PurchaseInfo(productType, userId, price, currencyCode, seriesTitle);

        return purchaseInfo;
    }

    /**
     * seriesTitle is left out when empty and must not be null. For example, toJson(2, "17",
     * "4.99", "USD", "") gives {"productType":2, "price":"4.99", "priceCurrencyCode":"USD",
     * "userId":17}, with userId written as a bare value.
     */
    public static final String toJson(int productType, String userId, String price, String currencyCode, String seriesTitle) {

        String json = "{\"productType\":" + productType + ", ";
        json = json + "\"price\":\"" + price + "\", ";
        if (!seriesTitle.isEmpty()) {
            json = json + "\"seriesTitle\":\"" + seriesTitle + "\", ";
        }
        json = json + "\"priceCurrencyCode\":\"" + currencyCode + "\", ";
        json = json + "\"userId\":" + userId;
        json = json + "}";

        return json;
    }
}
