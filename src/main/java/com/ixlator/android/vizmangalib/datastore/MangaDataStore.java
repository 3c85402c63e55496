/*
 * Turns manga entries from a server sync response into rows of the subscription manga table, and
 * reads that table back through the content provider. syncManga first takes a snapshot of the
 * local state of rows that are downloaded, have a pending action or are published. It then queues
 * a delete of rows that are neither downloaded nor pending, which admin builds skip, and queues
 * one insert per manga built by toContentValues with the snapshot merged over it. The whole batch
 * is applied at once, observers are notified and a local broadcast asks for store prices.
 * createMangaTable and upgradeMangaTable define the table the provider serves.
 */
package com.ixlator.android.vizmangalib.datastore;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.billing.ProductKind;

public class MangaDataStore {

	private static final String TAG = MangaDataStore.class.getSimpleName();

	/**
	 * JSON nulls arrive as JSONObject.NULL, whose toString is "null", so each optional key is
	 * tested that way before it is read. When "id" is null, only entitled, issue_date,
	 * series_title, title and free are filled; the detail columns need a non-null id. A missing
	 * required key, such as title or id, raises JSONException and the method returns null, which
	 * syncManga skips.
	 */
	public static final ContentValues toContentValues(final JSONObject manga) {
		try {
			final ContentValues mangaInfo = new ContentValues();
			// Entitlement is true only for the integer 1: a missing key, JSON null or 0 all give
			// false. A missing issue_date becomes 0.
			final boolean isEntitled = manga.has("entitled") && !manga.get("entitled").toString().equals("null") ? manga.getInt("entitled") == 1 : false;
			final long issueDate = manga.has("issue_date") && !manga.get("issue_date").toString().equals("null") ? manga.getLong("issue_date") : 0;
			mangaInfo.put("entitled", isEntitled);
			mangaInfo.put("issue_date", issueDate);
			mangaInfo.put("series_title", manga.getString("series_title"));
			mangaInfo.put("title", manga.getString("title"));
			final String mangaId = manga.get("id").toString().equals("null") ? null : manga.getString("id");
			final String androidProductId = manga.has("android_product_id") && !manga.get("android_product_id").toString().equals("null") ? manga.getString("android_product_id") : null;
			mangaInfo.put("free", (manga.has("free") && !manga.get("free").toString().equals("null")? manga.getBoolean("free") : false));
			if (mangaId != null) {
				mangaInfo.put("id", mangaId);
				mangaInfo.put("android_product_id", androidProductId);
				mangaInfo.put("author", manga.getString("author"));
				mangaInfo.put("description", manga.getString("description"));
				// The expiration date is always reset to 0 here, whatever the server sent.
				mangaInfo.put("expiration_date", 0);
				mangaInfo.put("imprint_title", manga.getString("imprint_title"));
				mangaInfo.put("numpages", !manga.get("numpages").toString().equals("null") ? manga.getInt("numpages") : 0);
				final String price = manga.getString("price");
				// A price of 4.99 is stored as the text "$4.99"; a JSON null price is stored as
				// the literal "$X.XX".
				mangaInfo.put("price",  price.equals("null") ? "$X.XX" : "$" + price);
				mangaInfo.put("rating", manga.getString("rating"));
				mangaInfo.put("publication_date", manga.getString("publication_date"));
				mangaInfo.put("published", !manga.get("published").toString().equals("null") ? manga.getBoolean("published") : false);
				mangaInfo.put("show_volume", !manga.get("show_volume").toString().equals("null") ? manga.getBoolean("show_volume") : false);
				mangaInfo.put("thumburl", manga.getString("thumburl"));
				mangaInfo.put("volume", manga.getInt("volume"));
				// Left out when absent or null, so the insert falls back to the column default.
				if (manga.has("next_manga_common_id") && !manga.get("next_manga_common_id").toString().equals("null")) {
					mangaInfo.put("next_manga_common_id", manga.getString("next_manga_common_id"));
				}
			}
			return mangaInfo;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Column order must match the index constants below; downloaded, at index 1, is read by a
	 * literal index.
	 */
	private static final String[] DOWNLOAD_CHECK_PROJECTION = 
			new String[]{"id", "downloaded", "volume_size", "pending_action", "published", "price"};


	private static final int DOWNLOAD_CHECK_VOLUME_SIZE = 2;
	private static final int DOWNLOAD_CHECK_PENDING_ACTIONS = 3;
	private static final int DOWNLOAD_CHECK_PUBLISH = 4;
	private static final int DOWNLOAD_CHECK_PRICE = 5;

	/**
	 * Maps each manga id to its locally kept columns (downloaded, volume_size, pending_action,
	 * published, price) as strings. It covers every row that is downloaded, has a non-zero pending
	 * action or is published. syncManga merges these values back over freshly parsed rows so that
	 * a sync does not lose them. An empty result gives an empty map, because isAfterLast is
	 * already true on an empty cursor.
	 */
	public static HashMap<String, ContentValues> getDownloadedStates(final Context context) {
		final HashMap<String, ContentValues> ids = new HashMap<String, ContentValues>();
		Cursor cursor = null;
		try {
			final String[] selectionArgs = new String[] {"1", String.valueOf(0), "1"};
			final String selection = "downloaded = ? or pending_action != ? or published = ?";
			cursor = context.getContentResolver().query(
					IxlaTorMetadataProvider.subscriptionMangaUri,
					DOWNLOAD_CHECK_PROJECTION,
					selection, selectionArgs, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final ContentValues vals = new ContentValues(5);
				vals.put("downloaded", cursor.getString(1));
				vals.put("volume_size", cursor.getString(DOWNLOAD_CHECK_VOLUME_SIZE));
				vals.put("pending_action", cursor.getString(DOWNLOAD_CHECK_PENDING_ACTIONS));
				vals.put("published", cursor.getString(DOWNLOAD_CHECK_PUBLISH));
				vals.put("price", cursor.getString(DOWNLOAD_CHECK_PRICE));
				ids.put(cursor.getString(0), vals);
				cursor.moveToNext();
			}

		} finally {
			// Closing in finally frees the cursor even when reading throws; the exception still
			// reaches the caller.
			if (cursor != null) cursor.close();
		}
		return ids;
	}

	private static final String[] COLUMNS = new String[]{"_id","id"};

	/**
	 * Returns the distinct values of the id column for rows matching the caller's selection.
	 * Duplicate ids collapse into one entry, and a null selection matches every row.
	 */
	public static HashSet<String> queryIds(final Context context, final String selection, final String[] selectionArgs) {
		Cursor cursor = null;
		final HashSet<String> ids = new HashSet<String>();
		try {
			cursor = context.getContentResolver().query(IxlaTorMetadataProvider.subscriptionMangaUri, COLUMNS,selection, selectionArgs, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ids.add(cursor.getString(1));
				cursor.moveToNext();
			}

		} finally {
			if (cursor != null) cursor.close();
		}
		return ids;
	}

	/**
	 * A response is processed only when its "ok" field equals SYNC_COMPLETE. Each entry of its
	 * "data" array holds either a "manga" object or a "has_shipping_address" key.
	 */
	private static final int SYNC_COMPLETE = 1;
	private static final String SYNC_STATE = "ok";
	private static final String SYNC_DATA = "data";
	private static final String CHILD_MANGA = "manga";
	private static final String CHILD_SHIP_ADDRESS = "has_shipping_address";

	public static void syncManga(final Context context, final JSONObject response, boolean clearNonDownloads) {
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		try {
			if (response.getInt(SYNC_STATE) == SYNC_COMPLETE) {
				if (response.get(SYNC_DATA) != null) {
					JSONArray arr = response.getJSONArray(SYNC_DATA);
					// The snapshot is taken before any queued operation runs, so the state of rows
					// about to be deleted can be restored when they are reinserted.
					final HashMap<String, ContentValues> downloadStates = getDownloadedStates(context);									
					// Admin builds keep all existing rows and only add inserts. Other builds clear
					// every row that is neither downloaded nor pending before reinserting.
					if (!AppHelper.isAdminBuild(context)) {
						ops.add(ContentProviderOperation
								.newDelete(IxlaTorMetadataProvider.subscriptionMangaUri)
								.withSelection("downloaded = 0 and pending_action = 0",null)
								.build());
					}
					for (int i  = 0; i < arr.length(); i++){
						final JSONObject json = arr.getJSONObject(i);
						if (json.has(CHILD_MANGA)){
							final ContentValues values = MangaDataStore.toContentValues(json.getJSONObject(CHILD_MANGA));
							if (values == null)
								continue;
							final String mangaId = values.getAsString("id");
							final String productId = values.getAsString("android_product_id");

							// Any manga with a non-empty store product id is marked unpublished,
							// but a saved published value from the snapshot, merged next,
							// overrides this.
							if (productId != null && productId.length() != 0 ){
								values.put("published", false);
							}
							// For a manga already present, the saved local columns replace the
							// parsed ones: for example, downloaded stays 1 and the stored price
							// replaces the formatted server price.
							if (downloadStates.containsKey(mangaId))
								values.putAll(downloadStates.get(mangaId));
							ops.add(ContentProviderOperation
									.newInsert(IxlaTorMetadataProvider.subscriptionMangaUri)
									.withValues(values)
									.build());
						} else if (json.has(CHILD_SHIP_ADDRESS)) {
							// The flag is set to true whenever the key is present, regardless of
							// the value sent.
							final SharedPreferences prefs = context.getSharedPreferences("AUTH_PREFRENCES", Context.MODE_PRIVATE);
							final SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("has_shipping_address", true);
							editor.commit();
						}
					}
					// A JSONException midway through the array reaches the catch below before this
					// line, so none of the queued operations is applied. A failure here also skips
					// the notify and the price broadcast.
					context.getContentResolver().applyBatch(IxlaTorMetadataProvider.authority, ops);
					context.getContentResolver().notifyChange(IxlaTorMetadataProvider.subscriptionMangaUri, null);

					//fetch the prices
					final Intent priceFetchIntent = new Intent("FetchStorePrices");
					// The product kind travels as its enum ordinal, so receivers must map it back
					// using the same ProductKind order.
					priceFetchIntent.putExtra("productType", ProductKind.SubscriptionMangaVolume.ordinal());
					LocalBroadcastManager.getInstance(context).sendBroadcast(priceFetchIntent);
				}
			}
		} catch (Exception ex) {
			// Every failure is only logged; callers get no signal that the sync did not happen.
			Log.e(TAG, "Problem loading manga data..." + ex);
		}
	}

	/**
	 * title and issue_date are both UNIQUE. Two issues sharing a title cannot coexist, and neither
	 * can two issues that both lack an issue date, which toContentValues stores as 0.
	 */
	public static final void createMangaTable(final SQLiteDatabase db){
		db.execSQL("CREATE TABLE " + "subscription_manga" + " (" + 
				"_id" + " INTEGER PRIMARY KEY NOT NULL UNIQUE, " +	
				"title" + " TEXT NOT NULL UNIQUE, " +
				"author" + " TEXT DEFAULT NULL, " + 
				"description" + " TEXT DEFAULT NULL, " +
				"entitled" + " BOOL," +
				"expiration_date" + " INTEGER DEFAULT 0, " +
				"id" + " INTEGER DEFAULT -1, " +
				"imprint_title" + " TEXT DEFAULT NULL, " +
				"issue_date" + " INTEGER NOT NULL UNIQUE, " +	
				"numpages" + " INTEGER DEFAULT 0, " +
				"rating" + " TEXT, " +
				"price" + " TEXT DEFAULT NULL, " +
				"android_product_id" + " TEXT DEFAULT NULL, " + 
				"publication_date" + " TEXT DEFAULT NULL, " +
				"published" + " BOOL DEFAULT 0, " +
				"series_title" + " TEXT, " +
				"show_volume" + " BOOL DEFAULT 0, " + 
				"thumburl" + " TEXT DEFAULT NULL, " +
				"volume" + " INTEGER DEFAULT 0, " +
				"valid_from" + " INTEGER DEFAULT 0, " +
				"valid_to" + " INTEGER DEFAULT 0, " +
				"downloaded" + " BOOL DEFAULT 0, " +				
				"free" + " BOOL DEFAULT 0, " +
				"pending_action" + " INTEGER DEFAULT 0, " +
				"volume_size" + " INTEGER DEFAULT 0, " +
				"next_manga_common_id" + " INTEGER DEFAULT 0)"
				);	
	}


	/**
	 * Applies each schema step between the two versions in order. Only steps 3 and 5 touch this
	 * table: going from 2 to 5 adds free and then next_manga_common_id, while going from 3 to 4
	 * changes nothing. A table made by createMangaTable already has both columns.
	 */
	public final static void upgradeMangaTable(final SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int version = oldVersion + 1; version <= newVersion; version++) {
			switch (version) {
			case 3:
				db.execSQL("ALTER TABLE " + "subscription_manga" + " ADD COLUMN " +
						"free" + " BOOL DEFAULT 0");
				break;
			case 5:
				db.execSQL("ALTER TABLE " + "subscription_manga" + " ADD COLUMN " +
						"next_manga_common_id" + " INTEGER");
				break;
			}
		}
	}
	
	private static final String[] ENTITLED_PROJECTION = 
		new String[]{"android_product_id"};
	
	/**
	 * Collects android_product_id from every row with entitled = 1. A matching row with no product
	 * id adds a null entry to the set.
	 */
	public static HashSet<String> getEntitledProductIds(Context context){
		HashSet<String> entitled = new HashSet<String>();
		Cursor cursor = null;
		try {
			final String selection = "entitled" + " = ? ";
			final String[] selectionArgs = new String[] {"1"};
			cursor = context.getContentResolver().query( 
					IxlaTorMetadataProvider.subscriptionMangaUri,
							ENTITLED_PROJECTION, selection, selectionArgs, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				entitled.add(cursor.getString(0));
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		
		return entitled;
	}
}
