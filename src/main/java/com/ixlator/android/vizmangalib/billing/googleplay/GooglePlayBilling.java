/*
 * Wraps the platform's in-app billing service. startSetup binds the service and checks that it
 * supports version 3; the service reference it keeps is what both the purchase calls and
 * queryInventory check before doing anything. A purchase runs in two steps: launchPurchaseFlow
 * fetches a buy intent, stores the request code and listener, and starts the intent for a result.
 * handleActivityResult then matches that code, clears the listener so each flow reports only once,
 * parses the returned data into a Purchase, and requests its verification. queryInventory pages
 * through owned items with a continuation token and fetches sku details in batches of 20. dispose
 * unbinds and clears all of this state.
 */
package com.ixlator.android.vizmangalib.billing.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play Store's in-app billing service (API version 3): binds the service, starts
 * purchase flows whose result comes back through the activity result, and queries the inventory.
 */
public class GooglePlayBilling {
    private static final String TAG = GooglePlayBilling.class.getSimpleName();

    /**
     * These are the only codes named here; any other code the service sends is passed into
     * IabResult unchanged.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * Every service call sends this version, and setup fails unless the service supports it for
     * in-app items.
     */
    private static final int API_VERSION = 3;
    /**
     * Item type strings passed to the service: in-app items for launchPurchaseFlow, subscriptions
     * for launchSubscriptionPurchaseFlow, and both for the inventory queries.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * This is the application context (see the constructor), so binding and unbinding never go
     * through an activity handed in later.
     */
    private final Context context;
    /**
     * Non-null only after setup succeeds. It is cleared on disconnect, on a failed support check,
     * and by dispose, and every later call then reports billing unavailable.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Set when a purchase flow starts. handleActivityResult acts only on a result with this code
     * while purchaseListener is non-null, and it clears the listener after that one result.
     */
    private int requestCode;
    private OnPurchaseFinishedListener purchaseListener;

    public GooglePlayBilling(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Binds the billing service; the listener hears BILLING_UNAVAILABLE when no service resolves,
     * the bind fails, or the service does not support in-app billing v3.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Starts as unavailable, so a binder that yields no interface reports failure
                // instead of calling through null.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "isBillingSupported failed", e);
                }
                // Any code other than OK drops the service, so purchases and queries fail early
                // rather than calling a service that cannot serve version 3.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    service = null;
                }
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing unavailable."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The setup listener is not told about a disconnect. Later calls simply report
                // billing unavailable until startSetup runs again.
                service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // If no service matches the intent, the bind is never tried. Either failure reports
        // synchronously, before startSetup returns.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that was never bound.
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Safe to call after a failed setup, because unbindService is skipped when there is no
     * connection.
     */
    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener, String developerPayload) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, developerPayload);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener, String developerPayload) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, developerPayload);
    }

    /**
     * Gets the buy intent and starts it for result; handleActivityResult finishes the flow.
     */
    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, OnPurchaseFinishedListener listener, String developerPayload) {
        // With no working setup, the listener is called at once with a null purchase and no
        // activity is started.
        if (service == null) {
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, developerPayload);
            // Any non-zero code from the service ends the flow here, and that code is passed on to
            // the listener.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the intent starts so that handleActivityResult can recognise the
            // result that comes back.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.e(TAG, "Purchase flow failed", e);
            // Cleared so that a result arriving later with the same request code is ignored.
            purchaseListener = null;
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase flow failed: " + e), null);
        }
    }

    /**
     * Finishes a purchase flow started with this request code: a completed purchase is sent for
     * server verification (its download starts once verified) and reported to the listener.
     * Returns false when the result is not this client's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For example, a result for some other request code returns false, leaving the caller free
        // to handle it.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        // The listener is taken and cleared before any reporting, so a repeated result for the
        // same flow returns false.
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        // Null data counts as ERROR (6). Data that carries no RESPONSE_CODE counts as OK (0).
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // A result code that is not RESULT_OK turns an OK response into USER_CANCELED (1). For
        // example, pressing back gives code 1, while an error code sent in the data is kept as it
        // is.
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
            return true;
        }
        try {
            // If the data has no productId, the Purchase constructor throws JSONException, which
            // is reported as ERROR with a null purchase.
            Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            // Verification is requested before the listener hears of success, so it is under way
            // by the time the caller reacts.
            ServerBasedSecurity.requestVerification(context, purchase, false, true);
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data."), null);
        }
        return true;
    }

    /**
     * Owned purchases (in-app and subscriptions) and, when querySkuDetails, the details of the
     * given skus.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        // A local copy, so a disconnect partway through cannot null the reference used for the
        // remaining calls.
        IInAppBillingService billingService = service;
        if (billingService == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
        }
        Inventory inventory = new Inventory();
        try {
            // Owned items are always queried, and sku details only when asked. IabException from
            // the helpers is not caught here, so it reaches the caller with the service's own
            // code.
            queryPurchases(billingService, inventory, ITEM_TYPE_INAPP);
            queryPurchases(billingService, inventory, ITEM_TYPE_SUBS);
            if (querySkuDetails) {
                querySkuDetails(billingService, inventory, ITEM_TYPE_INAPP, moreItemSkus);
                querySkuDetails(billingService, inventory, ITEM_TYPE_SUBS, moreSubsSkus);
            }
        } catch (RemoteException | JSONException e) {
            throw new IabException(BILLING_RESPONSE_RESULT_ERROR, "Inventory query failed.", e);
        }
        return inventory;
    }

    private void queryPurchases(IInAppBillingService billingService, Inventory inventory, String itemType) throws RemoteException, JSONException, IabException {
        // A null token asks for the first page of results.
        String continuationToken = null;
        do {
            Bundle owned = billingService.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error querying owned items.");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Each purchase is paired with the signature at the same index in the parallel list.
            for (int i = 0; i < dataList.size(); i++) {
                inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
            }
            // A null or empty token ends the paging.
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && continuationToken.length() > 0);
    }

    /**
     * A null sku list skips the loop, so no details are requested for that type.
     */
    private void querySkuDetails(IInAppBillingService billingService, Inventory inventory, String itemType, List<String> skus) throws RemoteException, JSONException, IabException {
        // The service answers at most 20 skus per request.
        for (int start = 0; skus != null && start < skus.size(); start += 20) {
            Bundle query = new Bundle();
            // The batch is copied into an ArrayList because putStringArrayList needs one. For
            // example, 45 skus go out as 0–19, 20–39 and 40–44.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(start, Math.min(start + 20, skus.size()))));
            Bundle details = billingService.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
            int response = details.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error querying sku details.");
            }
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
    }
}
