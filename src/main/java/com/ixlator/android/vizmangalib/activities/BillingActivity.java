/*
 * Sets up billing for the store that BillingUtils reports. For Google Play, GooglePlayBilling
 * setup runs asynchronously, marks billing ready on success and then checks owned purchases; for
 * Amazon, a PurchaseListener is registered. In either case a local "FetchStorePrices" broadcast
 * starts a ProductInfoTask with this activity as its BillingHost. Subclasses reach billing through
 * isBillingReady and getGooglePlayBilling, and onDestroy unregisters the receiver and disposes the
 * billing.
 */
package com.ixlator.android.vizmangalib.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.billing.BillingHost;
import com.ixlator.android.vizmangalib.billing.BillingUtils;
import com.ixlator.android.vizmangalib.billing.ProductInfoTask;
import com.ixlator.android.vizmangalib.billing.ProductKind;
import com.ixlator.android.vizmangalib.billing.amazon.PurchaseListener;
import com.ixlator.android.vizmangalib.billing.googleplay.GooglePlayBilling;
import com.ixlator.android.vizmangalib.billing.googleplay.IabException;
import com.ixlator.android.vizmangalib.billing.googleplay.IabResult;
import com.ixlator.android.vizmangalib.billing.googleplay.Purchase;
import com.ixlator.android.vizmangalib.billing.googleplay.ServerBasedSecurity;

import java.util.Set;

/**
 * The base of the screens that sell: sets up the store's billing, fetches store prices when the
 * metadata asks for them ("FetchStorePrices") and sends owned purchases the app has not stored for
 * verification.
 */
public class BillingActivity extends BaseActivity implements BillingHost {
    private static final String TAG = BillingActivity.class.getSimpleName();

    /**
     * Null unless the store is Google Play, so every use checks for null.
     */
    private GooglePlayBilling googlePlayBilling;
    /**
     * False until setup reports success, and it stays false if setup fails.
     */
    private boolean billingReady = false;

    private final BroadcastReceiver fetchPricesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender must put an ordinal of ProductKind in "productType"; a missing extra
            // means MangaVolume.
            ProductKind productKind = ProductKind.values()[intent.getIntExtra("productType", ProductKind.MangaVolume.ordinal())];
            // The task is given this activity, which supplies the context and billing through
            // BillingHost.
            new ProductInfoTask(productKind).execute(BillingActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BillingUtils.isGooglePlay()) {
            googlePlayBilling = new GooglePlayBilling(this);
            googlePlayBilling.startSetup(new GooglePlayBilling.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    billingReady = result.isSuccess();
                    if (billingReady) {
                        // Runs only after setup succeeds, because the inventory query needs
                        // billing that has been set up.
                        verifyUnstoredPurchases();
                    } else {
                        Log.d(TAG, "Billing setup: " + result);
                    }
                }
            });
        } else if (BillingUtils.isAmazon()) {
            // Uses the application context, so the registration does not hold on to this activity.
            PurchasingService.registerListener(getApplicationContext(), new PurchaseListener(this));
        }

        // Registered here and unregistered in onDestroy, so prices are still fetched while the
        // screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(fetchPricesReceiver, new IntentFilter("FetchStorePrices"));
    }

    /**
     * Sends each owned purchase whose product the app has not stored to the server for
     * verification, so the purchased rows are refreshed.
     */
    private void verifyUnstoredPurchases() {
        try {
            Set<String> storedIds = AppHelper.getAllStoredIds(this);
            for (Purchase purchase : googlePlayBilling.queryInventory(false, null, null).getAllPurchases()) {
                // A purchase is compared by its SKU with the ids the app has stored, and one that
                // is already stored is skipped. For example, with stored ids {a, b}, owned SKUs a
                // and c lead to one verification request, for c.
                if (!storedIds.contains(purchase.getSku())) {
                    ServerBasedSecurity.requestVerification(this, purchase, true, false);
                }
            }
        } catch (IabException e) {
            // A failed query is only logged; the check runs again the next time an activity of
            // this kind is created.
            Log.e(TAG, "Querying owned purchases failed: " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GooglePlayBilling sees the result first, and super gets it only when there is no Google
        // Play billing or the billing does not claim that request code.
        if (googlePlayBilling == null || !googlePlayBilling.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fetchPricesReceiver);
        if (googlePlayBilling != null) {
            googlePlayBilling.dispose();
        }
        super.onDestroy();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public boolean isBillingReady() {
        return billingReady;
    }

    @Override
    public GooglePlayBilling getGooglePlayBilling() {
        return googlePlayBilling;
    }
}
