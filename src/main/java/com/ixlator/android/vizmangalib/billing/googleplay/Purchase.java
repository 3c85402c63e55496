package com.ixlator.android.vizmangalib.billing.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase: the signed purchase data JSON as the store sent it, and its signature.
 */
public class Purchase {
    private final String signedData;
    private final String signature;
    private final String sku;
    private final String purchaseToken;
    private final String developerPayload;

    /**
     * "productId" is required, and its absence throws JSONException. The token and payload are
     * optional and read as "" when absent. The data is kept exactly as received because its
     * signature is over that exact text.
     */
    public Purchase(String signedData, String signature) throws JSONException {
        JSONObject json = new JSONObject(signedData);
        this.signedData = signedData;
        this.signature = signature;
        this.sku = json.getString("productId");
        this.purchaseToken = json.optString("purchaseToken");
        this.developerPayload = json.optString("developerPayload");
    }

    /** The purchase token, which names this one purchase. */
    public String getPurchaseId() {
        return purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getSignedData() {
        return signedData;
    }

    public String getSignature() {
        return signature;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
