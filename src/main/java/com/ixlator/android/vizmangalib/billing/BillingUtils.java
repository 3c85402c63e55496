/*
 * Entry points for starting a purchase and for writing product rows back to the metadata provider.
 * purchase first runs checkPurchasePrerequisites, which shows a dialog and reports failure for the
 * first unmet condition. Only after that does it build the purchase JSON through PurchaseInfo and
 * hand off to the Google Play or Amazon path chosen by AppConfig.billingServiceId.
 * updateProductsInDatabase applies one batch of row updates keyed by each row's id. isAmazon and
 * isGooglePlay read the same service id that purchase switches on.
 */
package com.ixlator.android.vizmangalib.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.activities.LoginActivity;
import com.ixlator.android.vizmangalib.activities.RegisterActivity;
import com.ixlator.android.vizmangalib.billing.amazon.AmazonBilling;
import com.ixlator.android.vizmangalib.billing.googleplay.BillingHelper;
import com.ixlator.android.vizmangalib.datastore.StorageUtils;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;

import java.util.ArrayList;
import java.util.List;

public class  BillingUtils {
    private static final String TAG = BillingUtils.class.getSimpleName();

	/**
	 * Needs an Activity that implements BillingHost; otherwise, once the prerequisites pass, it
	 * only logs and shows a toast. The currency code comes from saved preferences and defaults to
	 * empty. seriesTitle must be non-null because PurchaseInfo.toJson calls isEmpty on it.
	 */
	public static void purchase(Activity activity, final String productId, final ProductKind productKind, final String price, final String seriesTitle) {
		
		BillingHost billing = null;

		if (activity instanceof BillingHost) {
			billing = (BillingHost) activity;
		}

		String userId = AppHelper.getUserId(activity);

		// The flag is true when a check failed, and a dialog has then already been shown, so
		// nothing more happens here.
		boolean preReqCheckFailed = checkPurchasePrerequisites(activity,productId,false);

		if (!preReqCheckFailed) {

			if (billing == null) {
				Log.e(TAG, "This activity does not support Billing. =>" + activity.getLocalClassName());
				Toast.makeText(activity, "This activity does not support Billing.", Toast.LENGTH_SHORT).show();
			}

			else {

                SharedPreferences preferences = activity.getSharedPreferences("AUTH_PREFRENCES", Context.MODE_PRIVATE);
                String currencyCode = preferences.getString("price_currency_code", "");

                // The product kind is stored by its ordinal, so reordering ProductKind changes the
                // type recorded for new purchases.
                String purchaseInfoJson = PurchaseInfo.toJson(productKind.ordinal(), userId, price, currencyCode, seriesTitle);
                // Only series subscriptions can be rewarded, and only under the app id check; this
                // flag is passed on the Google Play path alone.
                boolean rewardSeries = ProductKind.SubscriptionMangaSeries == productKind && AppConfig.vizAppId == "3";

				// 1 selects Google Play and 2 selects Amazon; any other value does nothing.
				switch (AppConfig.billingServiceId) {

				// Google Play
				case 1:

                    BillingHelper.launchPurchase(activity, productId, purchaseInfoJson, rewardSeries);

					break;

				// Amazon
				case 2:

					AmazonBilling.amazonPurchase(activity, productId, purchaseInfoJson);

					break;

				default:

					break;
				}
			}
		}
	}

    /**
     * Each ContentValues must hold the row key under "id". The key is removed from the values,
     * which changes the caller's objects, and is used as the selection instead. For example,
     * {id=42, published=1} becomes an update that sets published to 1 where id = '42'. productKind
     * must be non-null, since a switch on a null enum throws.
     */
    public static void updateProductsInDatabase(Context context, List<ContentValues> cvs, ProductKind productKind) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        Uri uri = null;
        String idCol = null;

        switch(productKind) {

            case MangaVolume:
                uri = IxlaTorMetadataProvider.mangaUri;
                idCol = "id";
                break;

            case SubscriptionMangaVolume:
                uri = IxlaTorMetadataProvider.subscriptionMangaUri;
                idCol = "id";
                break;

            case SubscriptionMangaSeries:
                uri = IxlaTorMetadataProvider.subscriptionSeriesUri;
                idCol = "id";
                break;
        }

        for (int i = 0; i < cvs.size(); i++) {

            ContentValues cv = cvs.get(i);
            String contentId = cv.getAsString(idCol);
            cv.remove(idCol);

            ops.add(ContentProviderOperation.newUpdate(uri)
                    .withValues(cv)
                    .withSelection(idCol + " = ? ", new String[]{contentId}).build()
            );
        }

        // A failed batch is only printed, and observers of the uri are still notified afterwards.
        try {
            context.getContentResolver().applyBatch(IxlaTorMetadataProvider.authority, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        context.getContentResolver().notifyChange(uri, null);
    }

    public static boolean isAmazon() {

        return AppConfig.billingServiceId == 2;
    }

    /**
     * Checks run in order: network, product id, external storage, then signed-in user. The first
     * check that fails shows its own dialog, the rest are skipped, and the method returns true.
     * The sign-in dialog offers login, registration or cancel; displayRewardMessage only picks its
     * wording.
     */
    private static boolean checkPurchasePrerequisites(final Context context, final String productId, boolean displayRewardMessage) {

		boolean preReqCheckFailed = false;

        final boolean isConnected = AppHelper.isNetworkConnected(context);
		final String userId = AppHelper.getUserId(context);

		if (!isConnected) {
			AppHelper.showNoConnectionDialog(context);
			preReqCheckFailed = true;
		}

		else if (productId == null) {
			AppHelper.showMessageDialog(context, context.getString(AppResources.Strings.invalid_product_id));
			preReqCheckFailed = true;

		} else if (!StorageUtils.isExternalStorageAvailable(true)) {
			AppHelper.showMessageDialog(context, context.getString(AppResources.Strings.external_storage_not_available_message));
			preReqCheckFailed = true;
		}

		else if (userId == null) {

			AlertDialog.Builder alert = new AlertDialog.Builder(context);

            int message =  displayRewardMessage ? com.ixlator.android.vizmangalib.AppResources.Strings.do_you_want_to_sign_in_or_register_now_flurry_reward : com.ixlator.android.vizmangalib.AppResources.Strings.do_you_want_to_sign_in_or_register_now;
			alert.setMessage(context.getString(message)).setPositiveButton("Sign In", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(context, LoginActivity.class);
					context.startActivity(intent);
				}
			});
			
			alert.setNeutralButton("Register", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(context, RegisterActivity.class);
					context.startActivity(intent);
				}
			});
			
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
			
			preReqCheckFailed = true;
		}
		
		
		return preReqCheckFailed;
	}

	public static boolean isGooglePlay() {

		return AppConfig.billingServiceId == 1;

	}
	
}
