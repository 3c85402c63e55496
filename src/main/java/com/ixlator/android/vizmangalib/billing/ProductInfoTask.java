/*
 * Background task that collects store product ids still waiting for store data and asks the
 * configured store for them. doInBackground takes the first BillingHost passed to execute and
 * calls fetchProductInfo. That method queries the metadata provider according to the task's
 * ProductKind and reads the ids from the cursor's single column. It passes them to
 * AmazonBilling.fetchProductData, or to BillingHelper.queryInventory when Google Play is active
 * and debug mode is on. The task result is always null.
 */
package com.ixlator.android.vizmangalib.billing;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.billing.amazon.AmazonBilling;
import com.ixlator.android.vizmangalib.billing.googleplay.BillingHelper;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class  ProductInfoTask extends AsyncTask<BillingHost, Void, String> {
	private static final String TAG = ProductInfoTask.class.getSimpleName();

	private ProductKind productKind;

	public ProductInfoTask(ProductKind productKind) {

        this.productKind = productKind;
	}

	/**
	 * Each selection uses published = 0 to pick rows not yet marked published;
	 * AmazonBilling.updatePricesInDatabase sets that flag once a price is stored. Exceptions
	 * thrown by the store call are logged and swallowed. The finally block closes the cursor
	 * whether or not an exception occurs. productKind must be non-null, since a switch on a null
	 * enum throws.
	 */
	private static void fetchProductInfo(ProductKind productKind, BillingHost billing) {

        Cursor c = null;
        int numItems = 0;
        boolean rewardSeries =  false;

        try{

            switch (productKind) {

                case MangaVolume:

                    String[] mangaProjection = new String[] { "android_product_id" };
                    String mangaSelection = "published = 0 AND free = 0 AND android_product_id IS NOT NULL";
                    c = billing.getContext().getContentResolver().query(IxlaTorMetadataProvider.mangaUri, mangaProjection, mangaSelection, null, null);
                    numItems = c.getCount();
                    break;

                case SubscriptionMangaVolume:

                    String[] subscriptionMangaProjection = new String[] { "android_product_id" };
                    Calendar earliestTwoMangasCal = Calendar.getInstance();
                    earliestTwoMangasCal.setTime(new Date());
                    //-3 months from today
                    earliestTwoMangasCal.add(Calendar.MONTH, -3);
                    // issue_date is compared in seconds. The date three months back in
                    // milliseconds is divided by 1000, so 1700000000000 ms becomes 1700000000.
                    String issueDateSelection = "issue_date >= " + earliestTwoMangasCal.getTime().getTime() / 1000;
                    String subscriptionMangaSelection = "published = 0 AND android_product_id IS NOT NULL AND " + issueDateSelection;
                    c = billing.getContext().getContentResolver().query(IxlaTorMetadataProvider.subscriptionMangaUri, subscriptionMangaProjection, subscriptionMangaSelection, null, null);
                    numItems = c.getCount();
                    break;

                case SubscriptionMangaSeries:

                    String[] subscriptionSeriesProjection = new String[] { "subscription_android_product_id" };
                    // Series rows are matched by the title in the subscription_series string
                    // resource, which is bound as an argument rather than written into the
                    // selection.
                    String[] selectionArgs = new String[] { billing.getContext().getString(AppResources.Strings.subscription_series) };
                    String subscriptionSeriesSelection = "title = ? AND published = 0 AND subscription_android_product_id IS NOT NULL";
                    c = billing.getContext().getContentResolver().query(IxlaTorMetadataProvider.subscriptionSeriesUri, subscriptionSeriesProjection, subscriptionSeriesSelection, selectionArgs, null);
                    numItems = c.getCount();
                    rewardSeries = AppConfig.vizAppId == "3";
                    break;
            }


            // The loop copies column 0, the product id, from each row in cursor order; an empty
            // result skips the store call entirely.
            if (numItems > 0) {

                List<String> sItems = new ArrayList<String>(numItems);

                for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    sItems.add(c.getString(0));
                }

                if (!sItems.isEmpty()) {
                    try {

                        if (BillingUtils.isAmazon()) {
                            AmazonBilling.fetchProductData(billing, sItems, rewardSeries, productKind);
                        }

                        else if (BillingUtils.isGooglePlay()) {
                            if (AppConfig.debugMode) {
                                BillingHelper.queryInventory(billing, sItems, rewardSeries, productKind);
                            }
                        }
                    }

                    catch (Exception ex) {
                        Log.e(TAG, "Problem fetching product info ...");
                    }
                }
            }
        }

        finally {

            if(c != null) {
                c.close();
            }
        }
	}

	@Override
	protected String doInBackground(BillingHost ... params) {

		// Only the first host is used, and a null host makes the task do nothing.
		BillingHost billing = params[0];

		if (billing != null) {
			fetchProductInfo(productKind, billing);
		}

		return null;
	}
}
