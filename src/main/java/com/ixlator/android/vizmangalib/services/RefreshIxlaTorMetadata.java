/*
 * An IntentService that refreshes the app's local data from the server, picking its action from an
 * integer in the METADATA_TAG extra. Static RefreshState fields and a synchronized set of
 * refreshed series ids live for the whole process, so a repeated request skips work that is
 * already done or still running. startRefresh queues the promos, store-init and catalog actions. A
 * successful store init queues the purchased, download-pending and delete-pending actions, and
 * every purchased action then queues a bookmark sync. IntentService handles the queued intents one
 * at a time on a single worker thread.
 */
package com.ixlator.android.vizmangalib.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.util.Log;

import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.ApiClient;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.billing.BillingUtils;
import com.ixlator.android.vizmangalib.billing.ProductKind;
import com.ixlator.android.vizmangalib.datastore.BookmarkStore;
import com.ixlator.android.vizmangalib.datastore.MangaDataStore;
import com.ixlator.android.vizmangalib.datastore.MangaTable;
import com.ixlator.android.vizmangalib.datastore.PromoTable;
import com.ixlator.android.vizmangalib.datastore.SeriesTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RefreshIxlaTorMetadata extends IntentService {

	private static final String TAG = RefreshIxlaTorMetadata.class
			.getName();
	/**
	 * Keys for intent extras: METADATA_TAG holds one of the action numbers below, SERIES_ID names
	 * the series for the SERIES action, and SHOW_ERR_DIALOG lets a failed store init show a
	 * dialog.
	 */
	public static final String METADATA_TAG = "METADATA_TAG";
	public static final String SERIES_ID = "SERIES_ID";
	public static final String SHOW_ERR_DIALOG = "SHOW_ERR_DIALOG";

	/**
	 * Only NOT_REFRESHED counts as pending, so REFRESHING makes the pending checks return false
	 * while a fetch is in flight.
	 */
	public enum RefreshState {
		NOT_REFRESHED, REFRESHING, REFRESHED
	}

	private static RefreshState storeInitState = RefreshState.NOT_REFRESHED;
	private static RefreshState catalogState = RefreshState.NOT_REFRESHED;
	private static RefreshState metadataState = RefreshState.NOT_REFRESHED;
	/**
	 * Holds the series synced since the last store init or reset; the synchronized wrapper lets
	 * the static checks read it while the worker thread adds ids.
	 */
	private static final Set<String> refreshedSeriesIds = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Action numbers sent in METADATA_TAG. The switch matches on these values, not on their
	 * declaration order, and an intent without the tag reads as -1 and only logs an error.
	 */
	private static final int STORE_INIT = 2;
	private static final int SERIES_CATALOG = 1;
	private static final int INIT_APP_METADATA = 0;
	private static final int SERIES = 3;
	static final int PURCHASED = 4;
	public static final int SYNC_BOOKMARKS = 5;
	private static final int UNPUBLISHED_METADATA = 6;
	private static final int DOWNLOAD_PENDING_MANGA = 7;
	private static final int DELETE_PENDING_MANGA = 8;

	/**
	 * Queues a SERIES action; the service skips it if this id is already in refreshedSeriesIds or
	 * the device is offline.
	 */
	public static void startSeriesRefresh(Context context,
			String seriesId) {
		Intent metadataIntent = new Intent(context,
				RefreshIxlaTorMetadata.class);
		metadataIntent.putExtra(METADATA_TAG, SERIES);
		metadataIntent.putExtra(SERIES_ID, seriesId);
		context.startService(metadataIntent);
	}

	/**
	 * Walks the "data" array and sorts its entries into two lists. Entries with a usable series_id
	 * become subscription rows, and one-off volumes with no valid_to become purchased issue rows;
	 * other entries are dropped. Each list is written through BillingUtils under its own
	 * ProductKind.
	 */
	private void updatePurchases(Context context, JSONObject json) {

		try {

			if (json.getInt("ok") == 1 && json.get("data") != null) {
				JSONArray arr = json.getJSONArray("data");
				int valid_until = 0;
				String series_id = "null";
				String is_auto_renew = "0";
				int current_valid_until_max = 0;
				String current_series_id = "null";
				int num = 0;
				List<ContentValues> series = new ArrayList<ContentValues>();
				List<ContentValues> issues = new ArrayList<ContentValues>();
				while (num < arr.length()) {
					json = arr.getJSONObject(num);
					JSONObject currentObject = json
							.getJSONObject("manga_purchase");
					series_id = currentObject.getString("manga_id");
					if (!currentObject.get("valid_to").toString()
							.equals("null")) {
						// A JSON null valid_to is stored as 0, which the issue test below uses to
						// mean "no expiry".
						valid_until = currentObject.getInt("valid_to");
					} else {
						valid_until = 0;
					}
					current_series_id = currentObject.getString("series_id");
					is_auto_renew = currentObject.getString("is_auto_renew");

					// Subscription entries count only while valid_to does not drop below the latest one kept
					if ((current_series_id.equals("null"))
							|| (current_valid_until_max > valid_until)) {
						// Example: if a subscription with valid_to 2000 was kept, an entry for
						// series "8" with valid_to 1500 is skipped. An entry whose series_id is
						// "null", whose manga_id is "42" and whose valid_to is null becomes issue
						// 42 marked purchased. A non-subscription entry that has a nonzero
						// valid_to adds nothing.
						if ((series_id.equals("null")) || (valid_until == 0)) {
							if (!series_id.equals("null")) {
								ContentValues values = new ContentValues();
								values.put("id", series_id);
								values.put("purchased", true);
								issues.add(values);
							}
						}
						num++;
						continue;
					}

					ContentValues values = new ContentValues();
					values.put("id", current_series_id);
					values.put("valid_to", valid_until);
					values.put("is_auto_renew", is_auto_renew);
					series.add(values);
					// The maximum is shared by all series, not kept per series, so it compares
					// each entry with the last subscription row kept from any series.
					current_valid_until_max = valid_until;
					Time now = new Time();
					now.setToNow();
					// valid_to is compared as Unix seconds, so the millisecond clock is divided by
					// 1000. The flag is only ever set to true here, never cleared.
					if (valid_until > now.toMillis(false) / 1000) {
						SharedPreferences.Editor prefs = getSharedPreferences(
								"AUTH_PREFRENCES", Context.MODE_PRIVATE)
								.edit();
						prefs.putBoolean("has_valid_subscription", true);
						prefs.commit();
					}

					num++;

				}
				// The database writes run only after the whole array has been read, so a JSON
				// error part-way writes no rows, though the subscription flag may already be
				// committed.
				if (issues.size() > 0)
					BillingUtils
							.updateProductsInDatabase(context, issues, ProductKind.MangaVolume);
				if (series.size() > 0)
					BillingUtils
							.updateProductsInDatabase(context, series, ProductKind.SubscriptionMangaSeries);
			}

		} catch (Exception e) {
			Log.e(TAG,
					"Problem updating purchased manga data...\n"
							+ e.toString());

		}
	}

	/**
	 * Queues three actions that the service handles in the order promos, store init, then catalog.
	 * The SHOW_ERR_DIALOG extra goes only on the store-init intent.
	 */
	public static void startRefresh(Context context, boolean clearFirst,
			boolean showErrDialog) {
		// The reset happens before queuing, so the actions below see every state as pending and
		// all three fetch again.
		if (clearFirst)
			resetRefreshState();

		Intent metadataIntent = new Intent(context,
				RefreshIxlaTorMetadata.class);
		metadataIntent.putExtra(METADATA_TAG, INIT_APP_METADATA);
		context.startService(metadataIntent);

		Intent storeInitIntent = new Intent(context,
				RefreshIxlaTorMetadata.class);
		storeInitIntent.putExtra(METADATA_TAG, STORE_INIT);
		storeInitIntent.putExtra(SHOW_ERR_DIALOG, showErrDialog);
		context.startService(storeInitIntent);

		Intent catalogIntent = new Intent(context,
				RefreshIxlaTorMetadata.class);
		catalogIntent.putExtra(METADATA_TAG, SERIES_CATALOG);
		context.startService(catalogIntent);

	}

	public static boolean isStoreInitPending() {
		return (RefreshState.NOT_REFRESHED == storeInitState);
	}

	public static boolean isSeriesPending(String seriesId) {
		return (RefreshState.NOT_REFRESHED == seriesState(seriesId));
	}

	private static RefreshState seriesState(String seriesId) {
		RefreshState retVal = RefreshState.NOT_REFRESHED;
		if (refreshedSeriesIds.contains(seriesId)) {
			retVal = RefreshState.REFRESHED;
		}
		return retVal;
	}

	public static boolean isMetadataPending() {
		return (RefreshState.NOT_REFRESHED == metadataState);
	}

	public static boolean isCatalogPending() {
		return (RefreshState.NOT_REFRESHED == catalogState);
	}

	/**
	 * Marks everything pending again, including every series. A fetch already running still sets
	 * its own state when it finishes.
	 */
	private static void resetRefreshState() {
		storeInitState = RefreshState.NOT_REFRESHED;
		metadataState = RefreshState.NOT_REFRESHED;
		catalogState = RefreshState.NOT_REFRESHED;
		refreshedSeriesIds.clear();
	}

	public RefreshIxlaTorMetadata() {
		super(TAG);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		// The extras are read on the worker thread. The JSON responses are not checked for errors
		// here and are passed on to the sync helpers.
		int metadataTag = intent.getIntExtra(METADATA_TAG, -1);
		final boolean showErrDialog = intent.getBooleanExtra(SHOW_ERR_DIALOG, false);
		JSONObject jsonObject;
		Intent srvcIntent;

		final String userId = AppHelper.getUserId(this);
		List<NameValuePair> nvPairs = AppHelper.getAuthParams(this, true);
		boolean isOnline = AppHelper.isNetworkConnected(this);
		boolean isTablet = AppHelper.isTablet(this);
		final RefreshIxlaTorMetadata service = this;

		switch (metadataTag) {
		case (STORE_INIT):
			if (isStoreInitPending()) {
				if (isOnline) {
					// Set before the network call so that isStoreInitPending returns false for the
					// store init queued by a concurrent startRefresh.
					storeInitState = RefreshState.REFRESHING;
					Log.d(RefreshIxlaTorMetadata.TAG, "calling /store/init");
					String initUrl = ApiClient.initUrl;
					if(AppConfig.vizAppId == "5"){
						 jsonObject = ApiClient.fetchJsonWithRest(ApiClient.chaptersUrl, isTablet);
					}
					else{
						 jsonObject = ApiClient.fetchJsonWithPost(initUrl, nvPairs, isTablet);
					}
					
					// If jsonObject is null, toString throws inside the try, so the log shows this
					// placeholder.
					String result = "none, bro";
					try {
						result = jsonObject.toString(2);
					} catch (Exception ex) {
						;
					}

					Log.d(RefreshIxlaTorMetadata.TAG, "/store/init result:\n" + result);

					if (jsonObject != null) {
						MangaTable.syncManga(this, jsonObject, MangaTable.MangaSyncType.STORE_INIT);
						storeInitState = RefreshState.REFRESHED;
						// A new store sync makes the per-series data stale, so clearing the set
						// lets each SERIES request fetch again.
						refreshedSeriesIds.clear();

						// These three follow-up actions run only after a successful store init,
						// and they are queued behind any intents already waiting.
						srvcIntent = new Intent(this, RefreshIxlaTorMetadata.class);
						srvcIntent.putExtra(METADATA_TAG, PURCHASED);
						startService(srvcIntent);

						srvcIntent = new Intent(getApplicationContext(),
								RefreshIxlaTorMetadata.class);
						srvcIntent.putExtra(METADATA_TAG,
								DOWNLOAD_PENDING_MANGA);
						startService(srvcIntent);

						srvcIntent = new Intent(getApplicationContext(),
								RefreshIxlaTorMetadata.class);
						srvcIntent.putExtra(METADATA_TAG,
								DELETE_PENDING_MANGA);
						startService(srvcIntent);

					} else {
						// On failure the state stays REFRESHING until this main-thread Runnable
						// runs and resets it, which allows a later retry. If a dialog returns
						// true, app mode becomes 2, and later failures then show no dialog.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								AppHelper.dismissProgress();
								storeInitState = RefreshState.NOT_REFRESHED;
								if (showErrDialog 
										&& AppHelper.getAppMode() != 2){
										if (AppHelper.showServerErrorDialog(service)) {
											AppHelper.setAppMode(2);
										}
								}
							}
						});
					}

				} 
				else {
					// The offline path does the same as a failed fetch, but shows the
					// no-connection dialog instead of the server-error one.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							AppHelper.dismissProgress();
							storeInitState = RefreshState.NOT_REFRESHED;
							if (showErrDialog  && AppHelper.getAppMode() != 2) {
								if (AppHelper.showNoConnectionDialog(service)) {
									AppHelper.setAppMode(2);
								}
							}
						}
					});
				}
			}
			break;

		case (SERIES_CATALOG):
			// Offline requests leave the catalog pending, and a null response resets it, so the
			// next startRefresh tries again.
			if (isCatalogPending() && isOnline) {
				catalogState = RefreshState.REFRESHING;
				jsonObject = ApiClient.fetchJsonWithPost(ApiClient.seriesListUrl,
						nvPairs, isTablet);
				if (jsonObject != null) {
					SeriesTable.syncSeries(this, jsonObject);
					catalogState = RefreshState.REFRESHED;
				} else {
					catalogState = RefreshState.NOT_REFRESHED;
				}
			}
			break;

		case (INIT_APP_METADATA):
			if (isMetadataPending() && isOnline) {
				metadataState = RefreshState.REFRESHING;
				jsonObject = ApiClient.fetchJsonWithPost(ApiClient.promosUrl,
						nvPairs, isTablet);
				if (jsonObject != null) {
					PromoTable.syncPromos(this, jsonObject);
					metadataState = RefreshState.REFRESHED;
				} else {
					metadataState = RefreshState.NOT_REFRESHED;
				}
			}
			break;

		case (SERIES): {
			String seriesId = intent.getStringExtra(SERIES_ID);
			// There is no REFRESHING step here. Duplicate requests are handled one after another,
			// so a second request is skipped once the first has added the id, and a failed fetch
			// leaves the id absent so it can be retried.
			if (isSeriesPending(seriesId) && isOnline) {
				jsonObject = ApiClient.fetchJsonWithPost(
						ApiClient.seriesUrl + seriesId, nvPairs, isTablet);
				if (jsonObject != null) {
					MangaTable.syncManga(this, jsonObject, MangaTable.MangaSyncType.SERIES);
					refreshedSeriesIds.add(seriesId);
				}
			}
		}
			break;

		case (PURCHASED):
			// This branch checks only for a signed-in user and fetches just the purchased-manga
			// list.
			if(AppConfig.vizAppId == "5"){
				if (userId != null) {
					jsonObject = ApiClient.fetchJsonWithPost(
							ApiClient.purchasedMangaUrl, nvPairs, isTablet);
					updatePurchases(this, jsonObject);
				}
			}
			else{
				// A signed-in user gets three calls in order: purchased volumes, then subscription
				// issues, then the purchase records read by updatePurchases. Without a user, only
				// the subscription issues are fetched, using getAuthParams with false, and they
				// are synced with the flag false.
				if (userId != null && isOnline) {
					jsonObject = ApiClient.fetchJsonWithPost(
							ApiClient.purchasedUrl, nvPairs, isTablet);
					MangaTable.syncManga(this, jsonObject,
							MangaTable.MangaSyncType.PURCHASED);
					jsonObject = ApiClient.fetchJsonWithPost(
									ApiClient.subscriptionIssuesUrl,
									nvPairs, isTablet);
					MangaDataStore.syncManga(this, jsonObject, true);
					jsonObject = ApiClient.fetchJsonWithPost(
							ApiClient.purchasedMangaUrl, nvPairs, isTablet);
					updatePurchases(this, jsonObject);
				} 
				else if (isOnline) {
					jsonObject = ApiClient
							.fetchJsonWithPost(
									ApiClient.subscriptionIssuesUrl,
									AppHelper.getAuthParams(this, false),
									isTablet);
					MangaDataStore.syncManga(this, jsonObject, false);
				}
			}
			

			// The bookmark sync is queued whichever branch ran. It carries no manga_id, so it
			// uploads every stored bookmark.
			srvcIntent = new Intent(getApplicationContext(),
					RefreshIxlaTorMetadata.class);
			srvcIntent.putExtra(METADATA_TAG, SYNC_BOOKMARKS);
			startService(srvcIntent);

			break;

		case (SYNC_BOOKMARKS):
			String bookmarkMangaId = intent.getStringExtra("manga_id");
			int bookmarkPagenum = intent.getIntExtra("pagenum", -1);
			// Bookmark timestamps are Unix seconds cast to int. A missing pagenum extra is stored
			// as -1.
			int bookmarkTimestamp = (int) (System.currentTimeMillis() / 1000);

			// The bookmark is saved locally before the online check, so it is kept even when it
			// cannot be sent now.
			if (bookmarkMangaId != null) {
				BookmarkStore.insertBookmark(this, bookmarkMangaId,
						bookmarkPagenum, bookmarkTimestamp);
			}
			if (userId != null && isOnline) {
				String bookmarks;
				// With a manga_id, only that bookmark is sent, wrapped in a one-element JSON
				// array; otherwise every stored bookmark is sent.
				if (bookmarkMangaId != null) {
					bookmarks = "["
							+ BookmarkStore.bookmarkToJson(bookmarkMangaId,
									bookmarkPagenum, bookmarkTimestamp) + "]";
				} else {
					bookmarks = BookmarkStore.bookmarksToJson(this);
				}
				nvPairs.add(new BasicNameValuePair("bookmarks", bookmarks));

				jsonObject = ApiClient.fetchJsonWithPost(
						ApiClient.syncBookmarksAltUrl, nvPairs, isTablet);
				BookmarkStore.syncBookmarks(this, jsonObject);
			}
			break;
		case (UNPUBLISHED_METADATA):
			if (AppHelper.isAdminBuild(this) && isOnline) {
				jsonObject = ApiClient.fetchJsonWithPost(
						ApiClient.unpubNonSubUrl, nvPairs, isTablet);
				MangaTable.syncManga(this, jsonObject, MangaTable.MangaSyncType.UNPUB);

				jsonObject = ApiClient.fetchJsonWithPost(
						ApiClient.unpubSubUrl, nvPairs, isTablet);
				MangaDataStore.syncManga(this, jsonObject, true);
			} else {
				Log.e(TAG,
						"Cannot load unpubished metadata - not an admin build");
			}
			break;
		// pending_action 1 marks a queued download and 2 marks a queued delete. Rows from
		// MangaTable start DownloadManga with subscription_manga false, and rows from
		// MangaDataStore start it with true, one service start per id.
		case (DOWNLOAD_PENDING_MANGA):
			if (isOnline) {
				Set<String> pending;
				Iterator<String> iterator;

				pending = MangaTable.queryMangaIds(this,
						"pending_action = 1", null);
				iterator = pending.iterator();
				while (iterator.hasNext()) {
					srvcIntent = new Intent(this, DownloadManga.class);
					srvcIntent.putExtra("manga_id", iterator.next());
					srvcIntent.putExtra("subscription_manga", false);
					startService(srvcIntent);
				}

				pending = MangaDataStore.queryIds(this,
						"pending_action = 1", null);
				iterator = pending.iterator();
				while (iterator.hasNext()) {
					srvcIntent = new Intent(this, DownloadManga.class);
					srvcIntent.putExtra("manga_id", iterator.next());
					srvcIntent.putExtra("subscription_manga", true);
					startService(srvcIntent);
				}
			}
			break;
		// Unlike downloads, deletes are queued even when the device is offline.
		case (DELETE_PENDING_MANGA):
			Set<String> pending;
			Iterator<String> iterator;

			pending = MangaTable.queryMangaIds(this,
					"pending_action = 2", null);
			iterator = pending.iterator();
			while (iterator.hasNext()) {
				srvcIntent = new Intent(this, DeleteManga.class);
				srvcIntent.putExtra("manga_id", iterator.next());
				srvcIntent.putExtra("subscription_manga", false);
				startService(srvcIntent);
			}

			pending = MangaDataStore.queryIds(this,
					"pending_action = 2", null);
			iterator = pending.iterator();
			while (iterator.hasNext()) {
				srvcIntent = new Intent(this, DeleteManga.class);
				srvcIntent.putExtra("manga_id", iterator.next());
				srvcIntent.putExtra("subscription_manga", true);
				startService(srvcIntent);
			}
			break;
		default:
			Log.e(TAG, "invalid refresh metadata action");
			break;
		}
	}
}
