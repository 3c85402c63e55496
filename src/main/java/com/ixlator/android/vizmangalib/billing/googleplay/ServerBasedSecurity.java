/*
 * Verifies purchases through the server and applies the results locally. requestVerification
 * checks that the purchase's developer payload names the signed-in user and that the network is
 * up, then starts this service with the signed data and signature. onHandleIntent posts those to
 * the verification endpoint and turns each entry of the returned verified_orders array into a
 * PurchaseRecord. Each record goes to dispatchPurchase, which starts ModifyDatabase to set the
 * matching row's purchased, entitled or validity columns and may start a download. When requested,
 * a metadata refresh runs after all records were dispatched.
 */
package com.ixlator.android.vizmangalib.billing.googleplay;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ixlator.android.vizmangalib.ApiClient;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.billing.ProductKind;
import com.ixlator.android.vizmangalib.billing.PurchaseInfo;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;
import com.ixlator.android.vizmangalib.services.DownloadManga;
import com.ixlator.android.vizmangalib.services.ModifyDatabase;
import com.ixlator.android.vizmangalib.services.RefreshIxlaTorMetadata;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends Google Play purchase receipts to the server for verification
 * and applies the verified orders to the local database.
 */

public final class ServerBasedSecurity extends IntentService {
	private static final String TAG = ServerBasedSecurity.class.getSimpleName();
	private static final SecureRandom random = new SecureRandom();
	private static HashSet<Long> seenPurchaseTimes = new HashSet<Long>();

	/**
	 * Holds one verified order as parsed from the server response. validFrom and validTo stay 0
	 * except for purchased subscriptions, and mangaId is set only for the volume kinds.
	 */
	public static final class PurchaseRecord {

		public PurchaseState state;
		public String notificationId;
		public String productId;
		public String orderId;  // GPA order ID
		public long purchaseTime;
		public String developerPayload;
		public ProductKind productType;
		public long validFrom;
		public long validTo;

		public String mangaId;

		public PurchaseRecord(PurchaseState state, String notificationId, String productId, String orderId, long purchaseTime, String developerPayload, ProductKind productType, long validFrom, long validTo, String mangaId) {
			this.state = state;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
			this.productType = productType;
			this.validFrom = validFrom;
			this.validTo = validTo;
			this.mangaId = mangaId;
		}
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * Maps the server's numeric state by enum position: 0 is PURCHASED, 1 is CANCELED and 2 is
		 * REFUNDED. Any code outside 0..2, such as -1 or 5, is treated as CANCELED.
		 */
		public static PurchaseState fromCode(int code) {
			PurchaseState[] values = PurchaseState.values();
			if (code < 0 || code >= values.length) {
				return CANCELED;
			}

			return values[code];
		}
	}

	public ServerBasedSecurity() {
		super(TAG);
	}

	/**
	 * Each product kind updates a different table and column set, keyed by product id. Only
	 * purchased records set the entitlement, and every other state clears it. A download is queued
	 * only when the record is purchased and refreshPurchased is true.
	 */
	static final void dispatchPurchase(Context context, PurchaseRecord record, boolean refreshPurchased) {
		switch (record.productType) {
			case MangaVolume:
				Intent databaseModifyIntent = new Intent(context, ModifyDatabase.class);
				databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_OPERATION, 1);
				databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.mangaUri.toString());
				databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_SELECTION, "android_product_id = ? ");
				databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_SELECTION_ARGS, new String[]{record.productId});
				databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, new String[]{"purchased"});
				if (record.state == PurchaseState.PURCHASED) {
					databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[]{"1"});
				} else {
					databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[]{"0"});
				}
				context.startService(databaseModifyIntent);
				if (record.state == PurchaseState.PURCHASED && refreshPurchased) {
					DownloadManga.startDownload(context, false, record.mangaId);
				}
				break;
			case SubscriptionMangaVolume:
				databaseModifyIntent = new Intent(context, ModifyDatabase.class);
				databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_OPERATION, 1);
				databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.subscriptionMangaUri.toString());
				databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_SELECTION, "android_product_id = ? ");
				databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_SELECTION_ARGS,
						new String[]{record.productId});
				databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, new String[]{"entitled"});
				if (record.state == PurchaseState.PURCHASED) {
					databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[]{"1"});
				} else {
					databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[]{"0"});
				}
				context.startService(databaseModifyIntent);
				if (record.state == PurchaseState.PURCHASED && refreshPurchased) {
					DownloadManga.startDownload(context, true, record.mangaId);
				}
				break;
			// Series subscriptions store a validity window instead of a flag. Non-purchased states
			// reset both bounds to 0, and no download is started for this kind.
			case SubscriptionMangaSeries:
				databaseModifyIntent = new Intent(context, ModifyDatabase.class);
				databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_OPERATION, 1);
				databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.subscriptionSeriesUri.toString());
				databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_SELECTION, "subscription_android_product_id = ? ");
				databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_SELECTION_ARGS, new String[]{record.productId});
				databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, new String[]{"valid_from", "valid_to"});
				if (record.state == PurchaseState.PURCHASED) {
					databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_NEW_VALUE,
							new String[]{String.valueOf(record.validFrom),
							String.valueOf(record.validTo)});
				} else if (record.state == PurchaseState.REFUNDED || record.state == PurchaseState.CANCELED) {
					databaseModifyIntent.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[]{"0", "0"});
				}

				context.startService(databaseModifyIntent);
				break;
		}
	}

	/**
	 * Returns true only when the service was started. A null user id, no network, a payload whose
	 * user id differs from the current one, or a payload that fails JSON parsing each return false
	 * without sending anything.
	 */
	public static boolean requestVerification(Context context, Purchase purchase, boolean refreshPurchased, boolean startDownload) {

		String signedData = purchase.getSignedData();
		String signature = purchase.getSignature();
        String purchaseData = purchase.getDeveloperPayload();

		boolean scheduled = false;

		boolean isNetworkConnected = AppHelper.isNetworkConnected(context);
		String userId = AppHelper.getUserId(context);

		// Only send the receipt for verification if the purchase belongs to the current user;
		// the current user may have changed after a user switch.

		if (userId != null && isNetworkConnected) {
			try {
				PurchaseInfo purchaseInfo = PurchaseInfo.fromJson(purchaseData);
				if (purchaseInfo.getUserId().equals(userId)) {
					Intent intent = new Intent(context.getApplicationContext(), ServerBasedSecurity.class);
					intent.putExtra("signed_data", signedData);
					intent.putExtra("signature", signature);
					intent.putExtra("refresh_purchased", refreshPurchased);
					intent.putExtra("start_download", startDownload);

					context.getApplicationContext().startService(intent);
					scheduled = true;
				}


			} catch (JSONException jse) {
				jse.printStackTrace();
			}
		}
		return scheduled;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Context context = getApplicationContext();

		final String signedData = intent.getStringExtra("signed_data");
		final String signature = intent.getStringExtra("signature");
		boolean refreshPurchased = intent.getBooleanExtra("refresh_purchased", false);
		boolean startDownload = intent.getBooleanExtra("start_download", false);

		ArrayList<PurchaseRecord> purchases = null;

		String userId = AppHelper.getUserId(context);

		// The signed data, signature and API version are added to the auth parameters only when a
		// user id exists. Otherwise no request is made and nothing is dispatched.
		List authParams = AppHelper.getAuthParams(context, false);

		if (userId != null) {

			authParams.add(new BasicNameValuePair("signed_data", signedData));
			authParams.add(new BasicNameValuePair("signature", signature));
			authParams.add(new BasicNameValuePair("billing_api_version", "3"));

			JSONObject json = ApiClient.fetchJsonWithPost(ApiClient.verifyGooglePlayPurchaseUrl, authParams, AppHelper.isTablet(context));

			if (json != null) {
				try {
					// A missing verified_orders key makes get throw a JSONException, which is
					// caught below. In that case purchases stays null and nothing is applied.
					if (json.getInt("ok") == 1 && json.get("verified_orders") != null) {
						JSONArray jsonOrderArray = json.getJSONArray("verified_orders");
						purchases = new ArrayList<PurchaseRecord>(jsonOrderArray.length());


						for (int i = 0; i < jsonOrderArray.length(); i++) {
							JSONObject jsonRecord = jsonOrderArray.getJSONObject(i);

							PurchaseState purchaseState = PurchaseState.fromCode(jsonRecord.getInt("purchaseState"));
							String productId = jsonRecord.getString("productId");
							long purchaseTime = jsonRecord.getLong("purchaseTime");
							String orderId = jsonRecord.optString("orderId", "");

							String notificationId = null;

							if (jsonRecord.has("notificationId")) {
								notificationId = jsonRecord.getString("notificationId");
							}
							String developerPayload = jsonRecord.optString("developerPayload", null);
							// The product type is read as a ProductKind ordinal, so the server's
							// numbering must follow the enum's declaration order.
							ProductKind productKind = ProductKind.values()[jsonRecord.getInt("productType")];

							long validTo = 0;
							long validFrom = 0;
							String mangaId = null;

							// Depending on the product kind, set the valid_to and valid_from
							// to the correct values


							switch (productKind) {

								// Cases fall through: a subscription volume reads manga_id and
								// then shares the series branch, which reads the dates when the
								// order is purchased. A one-off volume reads manga_id and then
								// ends in default.
								case SubscriptionMangaVolume:
									mangaId = jsonRecord.getString("manga_id");
								case SubscriptionMangaSeries:
									// Set the subscription dates only if the
									// entitlement status is purchased

									if (purchaseState == PurchaseState.PURCHASED) {
										validTo = jsonRecord.getLong("valid_to");
										validFrom = jsonRecord.getLong("valid_from");
									}
									break;

								case MangaVolume:
									mangaId = jsonRecord.getString("manga_id");
								default:
									break;
							}

							purchases.add(new PurchaseRecord(purchaseState, notificationId, productId, orderId, purchaseTime, developerPayload, productKind, validFrom, validTo, mangaId));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// A JSONException partway through the array leaves the records parsed before it in the
		// list, and those records are still dispatched.
		if (purchases != null) {
			for (PurchaseRecord pr : purchases) {
				// dispatchPurchase receives the start_download flag, not refresh_purchased, as its
				// refreshPurchased argument, so start_download alone decides whether downloads
				// start.
				dispatchPurchase(this,  pr, startDownload);
			}
			// The metadata refresh follows the dispatches and runs even when the verified list is
			// empty.
			if (refreshPurchased) {
				Intent refreshIntent = new Intent(context, RefreshIxlaTorMetadata.class);
				refreshIntent.putExtra("METADATA_TAG", 4);
				context.startService(refreshIntent);
			}
		}

	}
}
