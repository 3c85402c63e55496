/*
 * Handles the Amazon Appstore in-app purchasing callbacks, doing each one's work in a new
 * AsyncTask's doInBackground and showing any message to the user from onPostExecute. Product data
 * responses mark unavailable SKUs unpublished and refresh prices for the three product kinds.
 * Purchase and purchase-updates responses check that the user is signed in to the app, then verify
 * each receipt with the app's server. A verified consumable receipt is recorded through
 * ModifyDatabase service intents, which may also start downloads and a metadata refresh, and its
 * fulfillment is then reported to Amazon. State is shared through the static currentUserId and two
 * private SharedPreferences files: developer payloads keyed by request id, and payloads keyed by
 * receipt id that wait there until the receipt is fulfilled.
 */
package com.ixlator.android.vizmangalib.billing.amazon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.ixlator.android.vizmangalib.ApiClient;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.billing.BillingHost;
import com.ixlator.android.vizmangalib.billing.ProductKind;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;
import com.ixlator.android.vizmangalib.services.DownloadManga;
import com.ixlator.android.vizmangalib.services.ModifyDatabase;
import com.ixlator.android.vizmangalib.services.RefreshIxlaTorMetadata;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseListener implements PurchasingListener {
	private static final String logTag = PurchaseListener.class.getSimpleName();
	/**
	 * Supplies the Context used for every preference read and write, toast and service start in
	 * this class.
	 */
	private BillingHost billingHost;
	private static boolean enabled = false;
	/**
	 * Static, so it is shared by every instance: it is set from a user data response, cleared when
	 * that request fails, and overwritten with the user id carried by each purchase or
	 * purchase-updates response.
	 */
	private static String currentUserId = null;

	public PurchaseListener(BillingHost activity) {
		this.billingHost = activity;
	}

	@Override
	public void onProductDataResponse(final ProductDataResponse productDataResponse) {
		// The database updates run in doInBackground, and no onPostExecute is defined, so nothing
		// is shown to the user afterwards.
		new AsyncTask<ProductDataResponse, Void, Void>() {
			protected Void doInBackground(ProductDataResponse... responses) {
				ProductDataResponse response = responses[0];
				switch (response.getRequestStatus()) {
				case SUCCESSFUL:
					/*
					 * Mark the SKUs that the Amazon Appstore reports as
					 * unavailable, for every product kind.
					 */
                    Set<String> unavailableSkus = response.getUnavailableSkus();
                    // Skipped when the set is empty, so no unpublish call is made with nothing to
                    // mark.
                    if (!unavailableSkus.isEmpty()) {
                        Log.d(logTag, "number of unavailable " + unavailableSkus.size() + " amazon inapp products");
                        Log.d(logTag, "unavailable amazon products " + unavailableSkus);
                        // The same SKU set is passed once for each product kind, so AmazonBilling
                        // can check it against the products of every kind.
                        AmazonBilling.markProductsUnpublished(billingHost.getContext(), unavailableSkus, ProductKind.MangaVolume);
                        AmazonBilling.markProductsUnpublished(billingHost.getContext(), unavailableSkus, ProductKind.SubscriptionMangaVolume);
                        AmazonBilling.markProductsUnpublished(billingHost.getContext(), unavailableSkus, ProductKind.SubscriptionMangaSeries);
                    }

                    /*
                     * Get the products (SKUs) available in the Amazon
                     * Appstore for this app.
                     */
                    Map<String, Product> availableSkus = response.getProductData();
                    Log.d(logTag, "number of available " + availableSkus.size() + " amazon inapp products");
                    Log.d(logTag, "available amazon products" + availableSkus.keySet());
                    // Prices come from the Product map keyed by SKU, again once for each of the
                    // three product kinds.
                    AmazonBilling.updatePricesInDatabase(billingHost.getContext(), availableSkus, ProductKind.MangaVolume);
                    AmazonBilling.updatePricesInDatabase(billingHost.getContext(), availableSkus, ProductKind.SubscriptionMangaVolume);
                    AmazonBilling.updatePricesInDatabase(billingHost.getContext(), availableSkus, ProductKind.SubscriptionMangaSeries);
					break;
				// A failed request changes nothing in the database; only the log line is written.
				case FAILED:
                    Log.d(logTag, "Amazon Product Data Request Failed.");
				default:
					break;
				}

				return null;
			}
		}.execute(productDataResponse);

	}

	@Override
	public void onUserDataResponse(final UserDataResponse userDataResponse) {
		// The returned result is not read, since this task defines no onPostExecute; only the
		// static user id changes.
		new AsyncTask<UserDataResponse, Void, PurchaseResult>() {
			protected PurchaseResult doInBackground(final UserDataResponse... params) {
				final UserDataResponse response = params[0];

				PurchaseResult result = null;
				if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
					PurchaseListener.currentUserId = response.getUserData().getUserId();
					result = PurchaseResult.SUCCESS;
				} else {
					PurchaseListener.currentUserId = null;
					result = PurchaseResult.SUCCESS;
				}

				return result;
			}

		}.execute(userDataResponse);

	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		new AsyncTask<PurchaseResponse, Void, PurchaseResult>() {
			protected PurchaseResult doInBackground(final PurchaseResponse... params) {
				final PurchaseResponse response = params[0];
				// The user id is read before anything else, so it is available for the user state
				// update and for the server call below.
				final String amazonUserId = response.getUserData().getUserId();
				final Receipt receipt = response.getReceipt();
				// Used as the key under which the developer payload for this purchase was stored
				// in the request preferences.
				final String requestId = response.getRequestId().toString();

				// First check that the user is signed in to the app. If they're not, then there's
				// no point in proceeding to validate their purchase through the server.
				PurchaseResult result = null;
				// Checked before the receipt is saved, so when the user is not signed in the
				// payload stays in the request store under its request id.
				if (isNotSignedIn().booleanValue()) {
					result = PurchaseResult.NOT_SIGNED_IN;
					// Can't fulfill without a receipt. Return failure and let the user attempt the
					// purchase again.
				} else if (receipt == null) {
					result = PurchaseResult.AMAZON_FAILURE;
				} else {
					// Now get the developer payload message that was specified when the app first initiated the
					// purchase request.

					// load payload from shared preferences
					final String savedDeveloperMessage = getSavedRequest(requestId);

					// Save the receipt so we can fulfill it later, in case we don't get to fulfill it
					// immediately here.
					saveReceipt(receipt.getReceiptId(), savedDeveloperMessage);
					removeSavedRequest(requestId);

					// Update the user state to that of this Purchase Response.
					if (PurchaseListener.currentUserId == null || !PurchaseListener.currentUserId.equals(amazonUserId)) {
						PurchaseListener.currentUserId = amazonUserId;
					}

					switch (response.getRequestStatus()) {
					case SUCCESSFUL:
						/*
						 * On SUCCESSFUL we should "unlock" the
						 * purchase for user and notify Amazon that the item
						 * was successfully delivered.
						 */
						if (verifyPurchase(amazonUserId, receipt).booleanValue()) {
							result = PurchaseResult.SUCCESS;
						} else {
							result = PurchaseResult.VERIFICATION_FAILURE;
						}
						break;
					case FAILED:
						/*
						 * On FAILED there is no need to unlock anything as
						 * nothing was purchased.
                         */

						result = PurchaseResult.AMAZON_FAILURE;
						break;
					case INVALID_SKU:
						/*
						 * The SKU is not known to the Amazon Appstore, so
						 * nothing is unlocked.
						 */
						result = PurchaseResult.AMAZON_FAILURE;
						break;
					default:
						result = PurchaseResult.AMAZON_FAILURE;
						break;
					}
				}

				return result;
			}

			// Runs on the UI thread through onPostExecute, which is why it can show toasts. Only
			// NOT_SIGNED_IN and VERIFICATION_FAILURE show anything.
			private void showPurchaseResult(PurchaseResult result) {
				switch (result) {
				case NOT_SIGNED_IN:
					showSignInPrompt();
					break;
				case VERIFICATION_FAILURE:
					showToast("Sorry, Amazon has already processed the order, but we encountered an error when adding the item to your account. Please contact support through Settings > Feedback.");
					break;
				// A store-side failure shows nothing, and the user is left to try the purchase
				// again.
				case AMAZON_FAILURE:
					break;
				case SUCCESS:
					// do nothing
					break;
				}
			}

			@Override
			protected void onPostExecute(final PurchaseResult result) {
				showPurchaseResult(result);
			}
		}.execute(purchaseResponse);
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		// Runs the same verify-and-fulfill path as onPurchaseResponse for every receipt in the
		// response, with no request payload lookup.
		new AsyncTask<PurchaseUpdatesResponse, Void, PurchaseResult>() {

			@Override
			protected PurchaseResult doInBackground(final PurchaseUpdatesResponse... params) {

				final PurchaseUpdatesResponse response = params[0];
				final String amazonUserId = response.getUserData().getUserId();
				final String requestId = response.getRequestId().toString();

				// Update the user state to that of this response.
				if (PurchaseListener.currentUserId == null || !PurchaseListener.currentUserId.equals(amazonUserId)) {
					PurchaseListener.currentUserId = amazonUserId;
				}

				// If the user is not Signed in then they should not proceed with the purchase.
				PurchaseResult result = null;
				if (isNotSignedIn().booleanValue()) {
					result = PurchaseResult.NOT_SIGNED_IN;
				}

				if (result == null) {

					if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
						// Process receipts
						final List<Receipt> receipts = response.getReceipts();

						Log.d(logTag, "Processing receipts from PurchaseUpdatesResponse: " + receipts.toString());
						// Receipt ids already handled in this response. For example, receipts [A,
						// B, A] verify A once and B once.
						final Set<String> seenReceipts = new HashSet<String>();
						for (Receipt receipt : receipts) {
							// Check we haven't already seen this receipt,
							// in case we've somehow got duplicates.
							if (!seenReceipts.contains(receipt.getReceiptId())) {
								seenReceipts.add(receipt.getReceiptId());

								// Verify and fulfill the receipt.
								if (!verifyPurchase(amazonUserId, receipt)) {
									// The first receipt that fails stops the loop. Later receipts
									// are not tried, and those handled before it stay fulfilled.
									return PurchaseResult.VERIFICATION_FAILURE;
								}
							}
						}
						// Also reached for an empty receipt list.
						return PurchaseResult.SUCCESS;
					}

					// There was an error retrieving the users receipts.
					result = PurchaseResult.AMAZON_FAILURE;
				}

				return result;
			}

			// Only NOT_SIGNED_IN shows anything here. Verification failures are silent, unlike in
			// showPurchaseResult.
			private void showUpdatesResult(PurchaseResult result) {
				switch (result) {
				case NOT_SIGNED_IN:
					showSignInPrompt();
					break;
				case VERIFICATION_FAILURE:
					// The Amazon side has accepted the transaction, but we failed to add it to the data source.
					break;
				case AMAZON_FAILURE:
					break;
				case SUCCESS:
					// Nothing to do, this is the expected result.
					break;
				}
			}

			@Override
			protected void onPostExecute(final PurchaseResult result) {
				showUpdatesResult(result);
			}

		}.execute(response);
	}

	/**
	 * The result is a boxed Boolean, so callers unwrap it with booleanValue or by auto-unboxing.
	 */
	private Boolean isNotSignedIn() {
		// The user is signed in to the app when a user id is stored for it.
		return (AppHelper.getUserId(billingHost.getContext()) == null);
	}

	/**
	 * Returns the payload stored under the request id in AMAZON_PURCHASE_REQUESTS, or null when
	 * none exists. No code in this class writes that store.
	 */
	private String getSavedRequest(String requestId) {
		Context context = billingHost.getContext();
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"AMAZON_PURCHASE_REQUESTS", Context.MODE_PRIVATE);
		String payload = sharedPrefs.getString(requestId, null);
		return payload;
	}

	private void removeSavedRequest(String requestId) {
		Context context = billingHost.getContext();
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"AMAZON_PURCHASE_REQUESTS", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.remove(requestId);
		// commit writes synchronously, which is acceptable here because every caller runs in
		// doInBackground; its success flag is not checked.
		editor.commit();
	}

	private void showSignInPrompt() {
		showToast("Please sign into the app.");
	}

	/**
	 * Must run on the UI thread; both callers reach it through onPostExecute.
	 */
	private void showToast(String message) {
		Context context = billingHost.getContext();
		CharSequence text = message;
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	/**
	 * Outcome passed from doInBackground to onPostExecute to choose which message, if any, is
	 * shown.
	 */
	private enum PurchaseResult {
		SUCCESS, AMAZON_FAILURE, VERIFICATION_FAILURE, NOT_SIGNED_IN
	}


	/**
	 * The payload is looked up by receipt id in the receipt store, not by request id. That lets
	 * receipts from a purchase-updates response use a payload saved during an earlier purchase
	 * response, and gives null when none was saved.
	 */
	private Boolean verifyPurchase(String amazonUserId, Receipt r) {
		String savedDeveloperMessage = getSavedReceipt(r.getReceiptId());
		return fulfillPurchase(amazonUserId, r, savedDeveloperMessage);
	}

	/**
	 * Returns true only when the server verified the receipt and fulfillReceipt recorded it. Only
	 * then is the saved receipt entry removed; on failure it stays for a later attempt.
	 */
	private Boolean fulfillPurchase(String amazonUserId, Receipt r, String savedDeveloperMessage) {
		Boolean storedPurchase = false;
		Context context = billingHost.getContext();
		String androidProductId = r.getSku();
		VerifiedPurchase verifiedPurchase = verifyWithServer(amazonUserId, r, savedDeveloperMessage);

		if (verifiedPurchase == null) {
			storedPurchase = false;
		} else {
			// The times are passed as strings. For a MangaVolume they are both 0 and become "0",
			// which markPurchased ignores.
			storedPurchase = fulfillReceipt(r, context,
					androidProductId, String.valueOf(verifiedPurchase.validFrom), String.valueOf(verifiedPurchase.validTo),
					verifiedPurchase.mangaId, verifiedPurchase.productType);
			if (storedPurchase) {
				acknowledgeReceipt(r);
				removeSavedReceipt(r.getReceiptId());
			}
		}

		return storedPurchase;
	}

	/**
	 * Stores the payload under the receipt id in AMAZON_PURCHASE_RECEIPTS. A second save for the
	 * same receipt id overwrites the first.
	 */
	private void saveReceipt(String receiptId, String savedDeveloperMessage) {
		Context context = billingHost.getContext();
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"AMAZON_PURCHASE_RECEIPTS", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(receiptId, savedDeveloperMessage);
		editor.commit();
	}

	private String getSavedReceipt(String receiptId) {
		Context context = billingHost.getContext();
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"AMAZON_PURCHASE_RECEIPTS", Context.MODE_PRIVATE);
		String payload = sharedPrefs.getString(receiptId, null);
		return payload;
	}

	private void acknowledgeReceipt(Receipt receipt) {
		// Fulfillment is already reported to Amazon in fulfillReceipt.
	}

	private void removeSavedReceipt(String receiptId) {
		Context context = billingHost.getContext();
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"AMAZON_PURCHASE_RECEIPTS", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.remove(receiptId);
		editor.commit();
	}

	/**
	 * Holds the server's answer. mangaId is null for series subscriptions, and both times are 0
	 * for a single MangaVolume.
	 */
	private final class VerifiedPurchase {
		public ProductKind productType;
		public String mangaId;
		public long validFrom;
		public long validTo;

		public VerifiedPurchase(ProductKind productType, long validFrom, long validTo, String mangaId) {
			this.productType = productType;
			this.mangaId = mangaId;
			this.validFrom = validFrom;
			this.validTo = validTo;
		}
	}

	/**
	 * Returns null when no JSON comes back, when ok is not 1, or when parsing throws a
	 * JSONException. Otherwise it returns the purchase built from the fields that match the
	 * product kind.
	 */
	private VerifiedPurchase verifyWithServer(String amazonUserId, Receipt receipt,
			String savedDeveloperMessage) {
		// The returned list is added to below, so it must be a modifiable list.
		List<NameValuePair> postParams = AppHelper.getAuthParams(billingHost.getContext(), false);
		VerifiedPurchase verified = null;

		// The Amazon user id, SKU, receipt id and payload are sent along with the auth parameters;
		// the payload may be null.
		postParams.add(new BasicNameValuePair("amazon_user_id", amazonUserId));
		postParams.add(new BasicNameValuePair("amazon_product_id", receipt.getSku()));
		postParams.add(new BasicNameValuePair("amazon_purchase_token", receipt.getReceiptId()));
		postParams.add(new BasicNameValuePair("developer_payload", savedDeveloperMessage));

		JSONObject json = ApiClient.fetchJsonWithPost(ApiClient.verifyAmazonPurchaseUrl, postParams,
				AppHelper.isTablet(billingHost.getContext()));

		try {
			if (json != null) {
				int ok = json.getInt("ok");
				// With org.json, get throws JSONException for a missing key instead of returning
				// null, so a reply without verified_purchase ends in the catch block with a null
				// result.
				if (ok == 1 && json.get("verified_purchase") != null) {
					JSONObject purchase = json.getJSONObject("verified_purchase");
					// The server's number is used as an ordinal index into ProductKind, so its
					// numbering must follow the enum's declaration order.
					ProductKind pt = ProductKind.values()[purchase.getInt("productType")];
					String mangaId = null;
					long validFrom = 0;
					long validTo = 0;
					switch (pt) {
					case MangaVolume:
						mangaId = purchase.getString("manga_id");
						break;
					case SubscriptionMangaVolume:
						mangaId = purchase.getString("manga_id");
						validTo = purchase.getLong("valid_to");
						validFrom = purchase.getLong("valid_from");
						break;
					case SubscriptionMangaSeries:
						validTo = purchase.getLong("valid_to");
						validFrom = purchase.getLong("valid_from");
						break;
					}
					// Built only after every field for the kind has been read, so a parse error
					// leaves verified null.
					verified = new VerifiedPurchase(pt, validFrom, validTo, mangaId);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return verified;
	}

	/**
	 * Only CONSUMABLE receipts are recorded and return true. Any other receipt type is reported to
	 * Amazon as UNAVAILABLE and returns false, which leaves its saved entry in place.
	 */
	private boolean fulfillReceipt(Receipt r, Context context,
			String androidProductId, String validFrom, String validTo,
			String mangaId, ProductKind productType) {

		switch (r.getProductType()) {
		case CONSUMABLE:
			switch (productType) {
			case MangaVolume:
				markPurchased(context, androidProductId, mangaId);
				break;
			case SubscriptionMangaVolume:
				markEntitled(context, androidProductId, mangaId);
				break;
			case SubscriptionMangaSeries:
				markSubscription(context, androidProductId, validFrom, validTo);
				break;
			default:
				break;
			}

			// Started for every consumable receipt, whatever the product kind.
			Intent refreshSubs = new Intent(context, RefreshIxlaTorMetadata.class);
			refreshSubs.putExtra("METADATA_TAG", 4);
			context.startService(refreshSubs);

			Log.d(logTag, "Calling PurchasingService.notifyFulfillment()");
			// FULFILLED is reported once the services have been started, not once they finish,
			// because startService returns without waiting for them.
			PurchasingService.notifyFulfillment(r.getReceiptId(), FulfillmentResult.FULFILLED);

			return true;
		default:
			Log.d(logTag, "Calling PurchasingService.notifyFulfillment()");
			PurchasingService.notifyFulfillment(r.getReceiptId(), FulfillmentResult.UNAVAILABLE);

			return false;
		}
	}

	/**
	 * Sends ModifyDatabase an intent that sets purchased to "1" on manga rows whose
	 * android_product_id matches the SKU, then starts the volume's download.
	 */
	private void markPurchased(Context context, String androidProductId,
			String mangaId) {

		Intent purchased = new Intent(context, ModifyDatabase.class);
		purchased.putExtra(ModifyDatabase.EXTRA_OPERATION, 1);
		purchased.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.mangaUri.toString());
		purchased.putExtra(ModifyDatabase.EXTRA_SELECTION, "android_product_id = ? ");
		purchased.putExtra(ModifyDatabase.EXTRA_SELECTION_ARGS, new String[] { androidProductId });
		purchased.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, new String[] { "purchased" });
		purchased.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[] { "1" });
		context.startService(purchased);

		// Passes false here, while markEntitled passes true for subscription volumes.
		DownloadManga.startDownload(context, false, mangaId);
	}

	/**
	 * Same update as markPurchased, but it sets entitled on the subscription manga rows.
	 */
	private void markEntitled(Context context, String androidProductId,
			String mangaId) {

		Intent entitled = new Intent(context, ModifyDatabase.class);
		entitled.putExtra(ModifyDatabase.EXTRA_OPERATION, 1);
		entitled.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.subscriptionMangaUri.toString());
		entitled.putExtra(ModifyDatabase.EXTRA_SELECTION, "android_product_id = ? ");
		entitled.putExtra(ModifyDatabase.EXTRA_SELECTION_ARGS, new String[] { androidProductId });
		entitled.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, new String[] { "entitled" });
		entitled.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[] { "1" });
		context.startService(entitled);

		DownloadManga.startDownload(context, true, mangaId);
	}

	/**
	 * Sets valid_from and valid_to on subscription series rows matched by
	 * subscription_android_product_id. No download is started.
	 */
	private void markSubscription(Context context, String androidProductId,
			String validFrom, String validTo) {

		Intent updateSubscription = new Intent(context, ModifyDatabase.class);
		updateSubscription.putExtra(ModifyDatabase.EXTRA_OPERATION, 1);
		updateSubscription.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.subscriptionSeriesUri.toString());
		updateSubscription.putExtra(ModifyDatabase.EXTRA_SELECTION, "subscription_android_product_id = ? ");
		updateSubscription.putExtra(ModifyDatabase.EXTRA_SELECTION_ARGS, new String[] { androidProductId });
		// The column names and new values are matched by position, so the two arrays must stay in
		// the same order.
		updateSubscription.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, new String[] { "valid_from", "valid_to" });
		updateSubscription.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[] { validFrom, validTo });
		context.startService(updateSubscription);
	}

}
