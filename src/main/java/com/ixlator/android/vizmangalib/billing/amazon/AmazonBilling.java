/*
 * Connects the app to Amazon in-app purchasing. It starts purchases, requests product data in
 * batches, and writes the resulting prices and availability into the metadata provider.
 * amazonPurchase saves the purchase JSON in shared preferences under the SDK's request id, so it
 * can be matched with that request later. fetchProductData only sends requests; the SDK returns
 * its replies through its registered listener. updatePricesInDatabase writes found products, and
 * markProductsUnpublished writes missing ones, into the row set chosen by ProductKind. Every field
 * is static, so the class needs no instance.
 */
package com.ixlator.android.vizmangalib.billing.amazon;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.RequestId;
import com.ixlator.android.vizmangalib.billing.BillingHost;
import com.ixlator.android.vizmangalib.billing.ProductKind;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonBilling {
	private static final String TAG = AmazonBilling.class.getSimpleName();

	/**
	 * Upper bound on the SKUs sent in one getProductData request; fetchProductData splits longer
	 * lists at this size.
	 */
	private static int maxBatchSize = 100;

	public AmazonBilling() {

	}

    public static void amazonPurchase(Activity activity, String productId, String purchaseInfoJson) {

		Log.d(TAG, "Calling PurchasingService.purchase()");
		// The returned request id becomes the preferences key for the purchase JSON saved below.
		RequestId purchaseRequestId = PurchasingService.purchase(productId);

        SharedPreferences preferences = activity.getSharedPreferences("AMAZON_PURCHASE_REQUESTS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(purchaseRequestId.toString(), purchaseInfoJson);
        // commit writes synchronously, so the entry exists before this method returns.
        editor.commit();
	}


	/**
	 * Each Product's SKU, not the map key, selects the row to update. The store price goes into
	 * the kind's price column, and published is set to true. Series rows use subscription_price
	 * and subscription_android_product_id; the other kinds use price and android_product_id. A
	 * failed batch is only printed, and observers are still notified.
	 */
	public static void updatePricesInDatabase(Context context, Map<String, Product> data, ProductKind productKind) {

        Uri uri = null;
        String priceCol = null;
        String publishedCol = null;
        String productIdCol = null;

        switch(productKind) {

            case MangaVolume:
                uri = IxlaTorMetadataProvider.mangaUri;
                priceCol = "price";
                publishedCol = "published";
                productIdCol = "android_product_id";
                break;

            case SubscriptionMangaVolume:
                uri = IxlaTorMetadataProvider.subscriptionMangaUri;
                priceCol = "price";
                publishedCol = "published";
                productIdCol = "android_product_id";
                break;

            case SubscriptionMangaSeries:
                uri = IxlaTorMetadataProvider.subscriptionSeriesUri;
                priceCol = "subscription_price";
                publishedCol = "published";
                productIdCol = "subscription_android_product_id";
                break;
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		for (String productId : data.keySet()) {

			Product product = data.get(productId);

			ContentValues values = new ContentValues();
			String id = product.getSku();
			values.put(priceCol, product.getPrice());
			values.put(publishedCol, true);

			ContentProviderOperation cpo = ContentProviderOperation.newUpdate(uri).withValues(values)
					.withSelection(productIdCol + " = ? ", new String[]{id}).build();

            ops.add(cpo);
		}

        try {
            context.getContentResolver().applyBatch(IxlaTorMetadataProvider.authority, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        context.getContentResolver().notifyChange(uri, null);
	}


	/**
	 * Sets published to false for every given id in the kind's product id column. ProductInfoTask
	 * will then select those rows again on its next run.
	 */
	public static void markProductsUnpublished(Context context, Set<String> productIds, ProductKind productKind) {

        Uri uri = null;
        String publishedCol = null;
        String productIdCol = null;

        switch(productKind) {

            case MangaVolume:
                uri = IxlaTorMetadataProvider.mangaUri;
                publishedCol = "published";
                productIdCol = "android_product_id";
                break;

            case SubscriptionMangaVolume:
                uri = IxlaTorMetadataProvider.subscriptionMangaUri;
                publishedCol = "published";
                productIdCol = "android_product_id";
                break;

            case SubscriptionMangaSeries:
                uri = IxlaTorMetadataProvider.subscriptionSeriesUri;
                publishedCol = "published";
                productIdCol = "subscription_android_product_id";
                break;
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		for (String id : productIds) {

			ContentValues cv = new ContentValues();
			cv.put(publishedCol, false);

            ContentProviderOperation cpo = ContentProviderOperation.newUpdate(uri).withValues(cv).withSelection(productIdCol + " = ? ", new String[]{id}).build();
            ops.add(cpo);
		}

        try {
            context.getContentResolver().applyBatch(IxlaTorMetadataProvider.authority, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        context.getContentResolver().notifyChange(uri, null);
	}


	/**
	 * Sends the first maxBatchSize ids, then recurses on the rest, so 250 ids become requests of
	 * 100, 100 and 50. The sublists are views of sItems, so the list must not change during the
	 * call. Each batch is copied into a HashSet, which also drops duplicates. An empty list sends
	 * nothing. billing, rewardSeries and productKind are only passed along to the recursive call.
	 */
	public static final void fetchProductData(BillingHost billing, List<String> sItems, boolean rewardSeries, ProductKind productKind) {

		int totalSize = sItems.size();

		if (totalSize > 0) {
			if (totalSize > maxBatchSize) {

				List<String> sublist = sItems.subList(0, maxBatchSize);

				Log.d(TAG, "Calling PurchasingService.getProductData()");

				PurchasingService.getProductData(new HashSet<String>(sublist));

				Log.d(TAG, "fetching price for " + maxBatchSize + " amazon inapp products");
                Log.d(TAG, "fetching price for " + sublist + " amazon inapp products");

				fetchProductData(billing, sItems.subList(maxBatchSize, totalSize), rewardSeries, productKind);

			} else {

				Log.d(TAG, "Calling PurchasingService.getProductData()");
				PurchasingService.getProductData(new HashSet<String>(sItems));

				Log.d(TAG, "fetching price for " + totalSize + " amazon inapp products");
                Log.d(TAG, "fetching price for " + sItems + " amazon inapp products");
			}

		}
	}
}
