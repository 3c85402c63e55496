// Stand-in for the Play Store's in-app billing service (the one bound with action
// "com.android.vending.billing.InAppBillingService.BIND" in package "com.android.vending") and its buy screen.
// It answers unpaid: billing supported, each product that stubs/server/catalogue.json sells at its catalogue
// price in USD, no owned purchases, and a buy screen that ends RESULT_CANCELED with RESPONSE_CODE 1 (user
// canceled). Only a test's own call to setSkuDetails, setPaid or addOwnedPurchase changes that. It is registered
// in no manifest: the test device (Device in src/test) binds it as the Play Store's service.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingStandInService extends Service {

    private static final Map<String, String> skuDetails = new ConcurrentHashMap<String, String>();
    // each entry: type, sku, purchase data, signature
    private static final List<String[]> owned = new CopyOnWriteArrayList<String[]>();
    private static volatile boolean paid = false;

    /** Test hook: getSkuDetails answers these details for the sku. */
    public static void setSkuDetails(String sku, String price, String priceCurrencyCode) {
        try {
            skuDetails.put(sku, new JSONObject().put("productId", sku).put("price", price)
                    .put("price_currency_code", priceCurrencyCode).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Test hook: when true, the buy screen completes paid and the purchase becomes owned. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Test hook: the sku is owned, as if bought earlier with this developer payload. */
    public static void addOwnedPurchase(String sku, String type, String developerPayload) {
        owned.add(new String[]{type, sku, purchaseData(sku, developerPayload), "stand-in-signature"});
    }

    /** Test hook: back to unpaid. */
    public static void reset() {
        skuDetails.clear();
        owned.clear();
        paid = false;
    }

    private static String purchaseData(String sku, String developerPayload) {
        try {
            String n = (owned.size() + 1) + "-" + java.util.UUID.randomUUID(); // the server keeps order ids across runs
            return new JSONObject().put("orderId", "stand-in-order-" + n).put("packageName", "stand-in")
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", "stand-in-token-" + n).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The details of each product that the store server's catalogue sells (read from the working directory). */
    private static Map<String, String> cataloguePrices() {
        Map<String, String> prices = new ConcurrentHashMap<String, String>();
        try {
            JSONArray manga = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/catalogue.json")),
                    StandardCharsets.UTF_8)).getJSONArray("manga");
            for (int i = 0; i < manga.length(); i++) {
                JSONObject m = manga.getJSONObject(i);
                if (m.has("product") && !m.optBoolean("unpublished")) {
                    prices.put(m.getString("product"), new JSONObject().put("productId", m.getString("product"))
                            .put("price", "$" + m.getString("price")).put("price_currency_code", "USD").toString());
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("catalogue not readable", e);
        }
        return prices;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<String>();
                Map<String, String> prices = cataloguePrices();
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    if (skuDetails.containsKey(sku)) {
                        details.add(skuDetails.get(sku));
                    } else if (prices.containsKey(sku)) {
                        details.add(prices.get(sku));
                    }
                }
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("DETAILS_LIST", details);
                return result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Intent buy = new Intent(BillingStandInService.this, BuyActivity.class)
                        .putExtra("sku", sku).putExtra("type", type).putExtra("payload", developerPayload);
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingStandInService.this, 0, buy,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return result;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                for (String[] purchase : owned) {
                    if (purchase[0].equals(type)) {
                        data.add(purchase[2]);
                        signatures.add(purchase[3]);
                    }
                }
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return result;
            }
        };
    }

    /** Stand-in for the Play Store's buy screen that the buy intent opens. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (paid) {
                String type = getIntent().getStringExtra("type");
                addOwnedPurchase(getIntent().getStringExtra("sku"), type, getIntent().getStringExtra("payload"));
                String[] purchase = owned.get(owned.size() - 1);
                setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                        .putExtra("INAPP_PURCHASE_DATA", purchase[2]).putExtra("INAPP_DATA_SIGNATURE", purchase[3]));
            } else {
                setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            }
            finish();
        }
    }
}
