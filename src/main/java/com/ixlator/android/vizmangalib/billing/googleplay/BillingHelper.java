/*
 * Bridges the app's billing host to Google Play billing. launchPurchase starts a one-off or
 * subscription purchase flow for a SKU and reports failures in a dialog. queryInventory fetches
 * SKU details and passes them to updatePrices, which records the store currency code in shared
 * preferences and writes each SKU's price and a published flag into the metadata content provider
 * in one batch. The host must implement BillingHost, and for price updates it must also be a
 * Context. The ProductKind filter decides which table and which product-id column the updates
 * target.
 */
package com.ixlator.android.vizmangalib.billing.googleplay;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.billing.BillingHost;
import com.ixlator.android.vizmangalib.billing.ProductKind;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {

    /**
     * Shows a not-available dialog when the host's billing is not ready. Otherwise it picks the
     * subscription or in-app flow from isSubscription, passing the same request code to both. It
     * returns without waiting, and the outcome arrives later in the listener.
     */
    public static void launchPurchase(final Activity activity, String sku, String developerPayload, boolean isSubscription) {
		BillingHost host = (activity instanceof BillingHost) ? ((BillingHost)activity) : null;
		
		if(!host.isBillingReady()) {
			AppHelper.showMessageDialog(activity, activity.getString(AppResources.Strings.billing_not_available_message));
		}
		else {
			GooglePlayBilling billing = host.getGooglePlayBilling();

            final Context appContext = activity;

            // Only failures are handled here: they are logged, and a response code of 7 also shows
            // the already-owned message. A successful purchase does nothing in this listener.
            GooglePlayBilling.OnPurchaseFinishedListener purchaseFinishedListener = new GooglePlayBilling.OnPurchaseFinishedListener() {
				@Override
				public void onPurchaseFinished(IabResult result,
						Purchase info) {
			        if (result.isFailure()) {
			        	Log.e(TAG, "Error purchasing: " + result);

                        // Tell the user when the item is already owned

                        if (7 /*BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED*/ == result.getResponse()) {
                            AppHelper.showMessageDialog(appContext, appContext.getString(AppResources.Strings.billing_item_already_owned_message));

                        }
			        }
				}
			};

			if (isSubscription){
                billing.launchSubscriptionPurchaseFlow(activity, sku, 101, purchaseFinishedListener, developerPayload);
			}
			else{
                billing.launchPurchaseFlow(activity, sku, 101, purchaseFinishedListener, developerPayload);
			}
		}
	}

    private static final String TAG = BillingHelper.class.getSimpleName();

    /**
     * Builds one update operation for each queried SKU that has details in the inventory. Each
     * operation sets the price column to the store's formatted price and the published column to
     * true on rows whose product-id column matches the SKU. SKUs without details are left
     * untouched, so querying three SKUs where only two have details yields two operations in a
     * single batch.
     */
    private static final void updatePrices(Context context, List<String> skusQueried, Inventory inventory, ProductKind filter) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        boolean update = false;
        Uri uri = null;
        String price_column_name = null;
        String published_column_name = null;
        String android_product_id_column_name = null;

        // The currency code is compared with the stored one and written only when it is non-empty
        // and has changed. An inventory with no SKUs, or with a blank code, keeps the previous
        // value.
        SharedPreferences preferences = context.getSharedPreferences("AUTH_PREFRENCES", Context.MODE_PRIVATE);
        String oldPriceCurrencyCode = preferences.getString("price_currency_code", "");

        if (inventory.skuCount() > 0) {
            // Take the currency code from the first SKU's details
            String priceCode = inventory.firstSkuDetails().getPriceCurrencyCode();

            // Some sanity checks
            if (priceCode != null && priceCode.length() > 0) {
                if (!priceCode.equals(oldPriceCurrencyCode)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("price_currency_code", priceCode);
                    editor.commit();

                }
            }
        }

        // Series subscriptions keep their price and product id in the subscription_ columns, while
        // both volume kinds use the plain price and android_product_id columns on their own
        // tables.
        switch (filter) {
            case MangaVolume:
                uri = IxlaTorMetadataProvider.mangaUri;
                price_column_name = "price";
                published_column_name = "published";
                android_product_id_column_name = "android_product_id";
                break;
            case SubscriptionMangaSeries:
                uri = IxlaTorMetadataProvider.subscriptionSeriesUri;
                price_column_name = "subscription_price";
                published_column_name = "published";
                android_product_id_column_name = "subscription_android_product_id";
                break;
            case SubscriptionMangaVolume:
                uri = IxlaTorMetadataProvider.subscriptionMangaUri;
                price_column_name = "price";
                published_column_name = "published";
                android_product_id_column_name = "android_product_id";
                break;
        }

        for (String skuName : skusQueried) {
            SkuDetails skuDetails = inventory.getDetails(skuName);

            if (skuDetails != null) {
                ContentValues values = new ContentValues();
                values.put(price_column_name, skuDetails.getPrice());
                // A product with SKU details is marked as published
                values.put(published_column_name, true);

                ContentProviderOperation op = ContentProviderOperation.newUpdate(uri)
                        .withValues(values)
                        .withSelection(android_product_id_column_name + " = ? ", new String[]{skuName})
                        .build();
                ops.add(op);

                update = true;

            }
        }
        // The batch and the notification run only when at least one operation was built. A batch
        // failure is only printed, and observers of the table URI are still notified.
        if (update) {
            try {
                context.getContentResolver().applyBatch(IxlaTorMetadataProvider.authority, ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
            context.getContentResolver().notifyChange(uri, null);
        }

    }

    /*
     * Queries the inventory for the given sku list and updates the stored prices
     * @param skuListFilter List of sku names
     * @param queryForSubscription Whether the skus are subscriptions
     * @param filter The product kind
     */

    public static final void queryInventory(BillingHost host, List<String> skuListFilter, boolean queryForSubscription, ProductKind filter) {
        // Queries the inventory with details, passing the SKU list in the subscription slot or the
        // in-app slot depending on queryForSubscription. Any exception leaves the inventory null,
        // so no prices are written.
        if (host != null) {

            GooglePlayBilling billing = host.getGooglePlayBilling();

            Inventory inventory;
            try {
                if (queryForSubscription) {
                    inventory = billing.queryInventory(true, null, skuListFilter);
                } else {
                    inventory = billing.queryInventory(true, skuListFilter, null);
                }
            } catch (IabException e) {
                Log.e(TAG, "IabException querying inventory: " + e.getLocalizedMessage());
                e.printStackTrace();
                inventory = null;
            } catch (Exception e) {
                Log.e(TAG, "Exception querying inventory: " + e.getLocalizedMessage());
                e.printStackTrace();
                inventory = null;
            }

            if(inventory != null){
                if(skuListFilter != null) {
                    // The host is cast to Context here, so it must also be one. A null SKU list
                    // skips the price update.
                    updatePrices((Context) host, skuListFilter, inventory, filter);
                }
            }
        } else {
            Log.d(TAG, "Invalid Call from non IxlaTorBillingActivity context");

        }
    }
}
