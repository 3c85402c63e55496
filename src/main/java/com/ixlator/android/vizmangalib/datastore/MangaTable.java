/*
 * Maintains the local manga table. It turns server JSON entries into row values, writes them
 * through the content provider in one batch, and reads each row's local state back. syncManga
 * first snapshots purchased, downloaded and pending rows with getLocalMangaStates. It then builds
 * each row with buildMangaValues, lays that snapshot over it, and applies the deletes and inserts
 * together before notifying observers and broadcasting a price refresh. createMangaTable and
 * upgradeMangaTable define the columns those value keys must match, and the query helpers read
 * product ids, id sets and the row count back out.
 */
package com.ixlator.android.vizmangalib.datastore;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.LocalyticsTracker;
import com.ixlator.android.vizmangalib.billing.ProductKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MangaTable
{
    private static final String TAG = MangaTable.class.getSimpleName();

	/**
	 * Chooses how a sync behaves: only STORE_INIT clears unprotected rows and reshuffles free
	 * items, only PURCHASED reports series titles, and the other values just insert.
	 */
	public static enum MangaSyncType
	{
		STORE_INIT, PURCHASED, SERIES, UNPUB, VOLUMES
	};
	
	
	/**
	 * Returns column values for one manga JSON object, or null when a required key is absent or
	 * has the wrong type, because any JSONException throws away the partly filled values. Keys
	 * read with getString or getLong and no has check are required: id, price, title, thumburl,
	 * thumb, series_title, url, imprint_title, author, rating, store_url, publication_date and
	 * manga_series_common_id.
	 */
	public static ContentValues buildMangaValues(JSONObject obj)
	{
        ContentValues vals = null;
		try
		{
			
			vals = new ContentValues();
			// Each flag is true only when its key exists, is not JSON null and parses as true; an
			// absent or null key gives false, so every flag column is written.
			boolean featured = obj.has("featured") && !obj.get("featured").toString().equals("null") && obj.getBoolean("featured");
			boolean free = obj.has("free") && !obj.get("free").toString().equals("null") && obj.getBoolean("free");
			boolean show_volume = obj.has("show_volume") && !obj.get("show_volume").toString().equals("null") && obj.getBoolean("show_volume");
			boolean is_new = obj.has("new") && !obj.get("new").toString().equals("null") && obj.getBoolean("new");
			boolean published = obj.has("published") && !obj.get("published").toString().equals("null") && obj.getBoolean("published");
			boolean default_volume = obj.has("default_volume") && !obj.get("default_volume").toString().equals("null") && obj.getBoolean("default_volume");
			boolean default_issue = obj.has("default_issue") && !obj.get("default_issue").toString().equals("null") && obj.getBoolean("default_issue");
			String price = obj.getString("price");
			String android_product_id = obj.has("android_product_id") && !obj.get("android_product_id").toString().equals("null") ? obj.getString("android_product_id") : null;
			vals.put("id", obj.getString("id"));
			vals.put("android_product_id", android_product_id);
			vals.put("featured", featured);
			vals.put("title", obj.getString("title"));
			vals.put("description", obj.has("description") && !obj.get("description").toString().equals("null") ? obj.getString("description") : null);
			// The text "null" is checked because getString returns it for a JSON null; any other
			// value gets a dollar sign in front, so "4.99" is stored as "$4.99".
			vals.put("price", price.equals("null") ? "$X.XX" : "$" + price);
			vals.put("thumburl", obj.getString("thumburl"));
			vals.put("thumb", obj.getString("thumb"));
			// numpages is left out of the values when absent, so the inserted row gets NULL in
			// that column.
			if(obj.has("numpages") && !obj.get("numpages").toString().equals("null"))
				vals.put("numpages", obj.getInt("numpages"));
			vals.put("series_title", obj.getString("series_title"));
			if(obj.has("volume") && !obj.get("volume").toString().equals("null"))
			{
				vals.put("volume", obj.getInt("volume"));
				vals.put("is_chapter", false);
			}
			// Chapter is applied after volume, so an entry with both, say volume 3 and chapter 12,
			// ends with is_chapter true; with neither, is_chapter is not written at all.
			if(obj.has("chapter") && !obj.get("chapter").toString().equals("null"))
			{
				vals.put("chapter", obj.getInt("chapter"));
				vals.put("is_chapter", true);
			}
			// Unlike the epoch and sale fields, issue_date is always written and falls back to 0.
			vals.put("issue_date", obj.has("issue_date") && !obj.get("issue_date").toString().equals("null") ? obj.getInt("issue_date") : 0);
			vals.put("url", obj.getString("url"));
			vals.put("imprint_title", obj.getString("imprint_title"));
			vals.put("author", obj.getString("author"));
			vals.put("rating", obj.getString("rating"));
			vals.put("published", published);
			vals.put("free", free);
			vals.put("store_url", obj.getString("store_url"));
            vals.put("publication_date", obj.getString("publication_date"));
			long epoch_pub_date = obj.has("epoch_pub_date") && !obj.get("epoch_pub_date").toString().equals("null") ? obj.getLong("epoch_pub_date") : 0;
			long epoch_exp_date = obj.has("epoch_exp_date") && !obj.get("epoch_exp_date").toString().equals("null") ? obj.getLong("epoch_exp_date") : 0;
			if (epoch_pub_date > 0)
				vals.put("epoch_pub_date", epoch_pub_date);
			// The expiry arrives in seconds: it is multiplied by 1000 for
			// AppHelper.getEndOfDayMillis and the result is divided back, so the column stays in
			// seconds. Zero or absent values are left out, which leaves the column NULL.
			if (epoch_exp_date > 0)
				vals.put("epoch_exp_date", AppHelper.getEndOfDayMillis(epoch_exp_date * 1000) / 1000);
            vals.put("show_volume", show_volume);
			vals.put("new", is_new);
			long sale_start_time = obj.has("sale_start_time") && !obj.get("sale_start_time").toString().equals("null") ? obj.getLong("sale_start_time") : 0;            
			long sale_stop_time = obj.has("sale_stop_time") && !obj.get("sale_stop_time").toString().equals("null") ? obj.getLong("sale_stop_time") : 0;
			// The sale price is read as a string and parsed to a double; each sale field is stored
			// only when it is greater than zero.
			double web_sale_price = obj.has("web_sale_price") && !obj.get("web_sale_price").toString().equals("null") ? Double.parseDouble(obj.getString("web_sale_price")) : 0;
			if (sale_start_time > 0)
				vals.put("sale_start_time", sale_start_time);
			if (sale_stop_time > 0)
				vals.put("sale_stop_time", sale_stop_time);
			if (web_sale_price > 0)
				vals.put("web_sale_price", web_sale_price);			
			if(obj.has("next_manga_common_id") && !obj.get("next_manga_common_id").toString().equals("null"))
				vals.put("next_manga_common_id", obj.getString("next_manga_common_id"));
			vals.put("manga_series_common_id", obj.getLong("manga_series_common_id"));			
			vals.put("default_volume", default_volume);
			vals.put("default_issue", default_issue);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			vals = null;
		}
		return vals;
	}
	
	/**
	 * Get the local states of the manga items that are purchased, downloaded or have a pending action.
	 * @return HashMap<String, ContentValues> where the keys are the manga ids
	 *  and values are ContentValues objects with the purchased, downloaded, volume_size, pending_action,
	 *  random_order, default_volume and default_issue columns
	 */
    public static HashMap<String, ContentValues> getLocalMangaStates(Context context)
    {
        HashMap<String, ContentValues> localMangaStates = new HashMap<String, ContentValues>();
        Cursor c = null;
        try
        {
            String[] cols = new String[]{ "id", "purchased", "downloaded", "volume_size", "pending_action",
                    "random_order", "default_volume", "default_issue"};

            // Selects rows that are purchased, downloaded, or have any nonzero pending_action;
            // rows matching none of these get no entry in the map.
            String[] qsArgs = new String[]{"1", "1", String.valueOf(0)};
            String mStatementSelection = "purchased = ? or downloaded = ? or pending_action != ? ";

            c = context.getContentResolver().query(IxlaTorMetadataProvider.mangaUri, cols, mStatementSelection, qsArgs, null);
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                ContentValues cv = new ContentValues(4);
                cv.put("purchased", c.getString(1));
                cv.put("downloaded", c.getString(2));
                cv.put("volume_size", c.getString(3));
                cv.put("pending_action", c.getString(4));
                cv.put("random_order", c.getString(5));
                cv.put("default_volume", c.getString(6));
                cv.put("default_issue", c.getString(7));
                // Keys the map by the server id from column 0; each value is copied as a string
                // and becomes the overlay that syncManga merges into freshly built rows.
                localMangaStates.put(c.getString(0), cv);
                c.moveToNext();
            }
        }
        finally
        {
            if(c != null)
                c.close();
        }
        return localMangaStates;
    }

    /**
     * Returns the distinct id values of the rows matching the caller's selection and arguments;
     * repeated ids collapse in the set.
     */
    public static HashSet<String> queryMangaIds(Context context, String selection, String[] args)
    {
        HashSet<String> rows = new HashSet<String>();
        Cursor cursor = null;
        try
        {
            String[] columns = new String[] {
                    "_id",
                    "id"
            };
            cursor = context.getContentResolver().query
                    (IxlaTorMetadataProvider.mangaUri, columns, selection, args, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                rows.add(cursor.getString(1));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return rows;
    }

    /**
     * Does nothing unless ok equals 1. Any exception, including a missing data key or a failed
     * batch, is logged and swallowed, so callers get no failure signal.
     */
    public static void syncManga(Context context, JSONObject jsonObj, MangaSyncType type)
	{    			
		try
		{
			boolean replaceAll = type == MangaSyncType.STORE_INIT;
			boolean isPurchased = type == MangaSyncType.PURCHASED;
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();		
			int rc = jsonObj.getInt("ok");
			if (rc == 1 && jsonObj.get("data") != null)
			{
				JSONArray arr = jsonObj.getJSONArray("data");
	
	            // The snapshot is read before the batch runs, so purchase, download and pending
	            // state survives the STORE_INIT delete and is copied back onto each incoming row
	            // with the same id.
	            HashMap<String, ContentValues> purchasedAndDownloadedStates = getLocalMangaStates(context);
                HashSet<String> seriesTitles = new HashSet<String>();

				Random rand = new Random();
				
				//delete the old items that are neither downloaded nor pending an action
				if (replaceAll)
					ops.add(ContentProviderOperation.newDelete(IxlaTorMetadataProvider.mangaUri).withSelection("downloaded = 0 and pending_action = 0", null).build());
				
				for (int i = 0; i < arr.length(); i++)
				{
					// Each array element wraps its fields in a "manga" object; a missing wrapper
					// throws, and the catch below aborts the whole sync before the batch is
					// applied.
					JSONObject obj = arr.getJSONObject(i).getJSONObject("manga");
					// An item missing a required key gives null and is skipped.
					ContentValues vals = buildMangaValues(obj);
					if (vals == null)
						continue;
					
					String id = vals.getAsString("id");
					String android_product_id = vals.getAsString("android_product_id");
					String seriesTitle = vals.getAsString("series_title");
					
					// Paid items with a non-empty android_product_id are stored unpublished
					// whatever the server sent; free items keep the server's flag.
					if (android_product_id != null && android_product_id.length() != 0 && !vals.getAsBoolean("free"))
					{
						//publish toggle items with an android_product_id
						vals.put("published", false); 
					}

					if (seriesTitle != null && !seriesTitle.isEmpty()) {
						seriesTitles.add(seriesTitle);
					}
	
					//apply the local state if this item has local data
					if (purchasedAndDownloadedStates.containsKey(id))
						vals.putAll(purchasedAndDownloadedStates.get(id));
					
					//randomize the order of the free books
					if (replaceAll && vals.getAsBoolean("free"))
						vals.put("random_order", rand.nextInt());
					
					// The local overlay is merged before random_order is set, so on STORE_INIT a
					// free item gets a new random value even if one was stored locally; other sync
					// types keep the stored value.
					ops.add(ContentProviderOperation.newInsert(IxlaTorMetadataProvider.mangaUri).withValues(vals).build());
				}
				// The optional delete and every insert go to the provider in one applyBatch call
				// in list order, so the delete runs before any insert.
				context.getContentResolver().applyBatch(IxlaTorMetadataProvider.authority, ops);
				context.getContentResolver().notifyChange(IxlaTorMetadataProvider.mangaUri, null);

                //after syncing the manga we need to re-fetch prices
                Intent broadcastIntent = new Intent("FetchStorePrices");
                // Listeners receive the ordinal of ProductKind.MangaVolume, so reordering that
                // enum changes the number they read.
                broadcastIntent.putExtra("productType", ProductKind.MangaVolume.ordinal());
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

                // Titles are reported only for purchased syncs, and only when at least one
                // non-empty series_title was seen.
                if (isPurchased && seriesTitles.size() > 0) {
                    LocalyticsTracker.trackProfileAttribute(context, "Purchasing Series", seriesTitles.toArray());
                }
			}
		} 
		catch (Exception e)
		{        	
			Log.e(TAG, "Problem loading manga data..." + e);
		} 
	}

    /**
     * Column names must match the keys written by buildMangaValues and getLocalMangaStates; sync
     * never sets blank_first_page, so new rows keep its default of 0.
     */
    public static void createMangaTable(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE manga ("
				+ "_id INTEGER PRIMARY KEY NOT NULL UNIQUE, "
				+ "id INTEGER NOT NULL UNIQUE, "
				+ "android_product_id TEXT DEFAULT NULL, "
                + "featured BOOL, "
				+ "title TEXT, "
				+ "description TEXT, "
				+ "price TEXT, "
				+ "thumburl TEXT, "
                + "thumb TEXT, "
                + "numpages INTEGER, "
                + "series_title TEXT, "
				+ "volume INTEGER, "
				+ "chapter INTEGER, "
				+ "is_chapter BOOL, "
				+ "issue_date INTEGER, "
				+ "url TEXT, "
				+ "imprint_title TEXT, "
				+ "author TEXT, "
				+ "rating TEXT, "
                + "published BOOL, "
				+ "free BOOL, "
				+ "store_url TEXT, "
                + "publication_date TEXT, "
				+ "epoch_pub_date INTEGER, "
				+ "epoch_exp_date INTEGER, "
                + "show_volume BOOL, "
				+ "new BOOL,"
				+ "purchased BOOL DEFAULT 0, "
                + "downloaded BOOL DEFAULT 0, "
                + "pending_action INTEGER DEFAULT 0, "
                + "volume_size INTEGER DEFAULT 0, "
				+ "sale_start_time INTEGER, "
				+ "sale_stop_time INTEGER, "
				+ "web_sale_price REAL, "
				+ "random_order INTEGER DEFAULT 0, " //the way we randomize the free bookcell sort order
				+ "next_manga_common_id INTEGER DEFAULT 0, " 
				+ "manga_series_common_id INTEGER, "
				+ "default_volume BOOL DEFAULT 0, "
				+ "default_issue BOOL DEFAULT 0, "
				+ "blank_first_page BOOL DEFAULT 0 )");
	}
	
	/**
	 * Runs every step from oldVersion + 1 through newVersion in order, so going from 4 to 7
	 * applies cases 5, 6 and 7. Versions outside 4 to 7 add nothing, and the loop does not run
	 * when newVersion is not above oldVersion.
	 */
	public static void upgradeMangaTable(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        for(int version = oldVersion + 1; version <= newVersion; version++)
		{
			switch(version)
			{
				case 4:
			        db.execSQL("ALTER TABLE manga ADD COLUMN sale_start_time INTEGER");
			        db.execSQL("ALTER TABLE manga ADD COLUMN sale_stop_time INTEGER");
			        db.execSQL("ALTER TABLE manga ADD COLUMN web_sale_price REAL");
			        db.execSQL("ALTER TABLE manga ADD COLUMN random_order INTEGER DEFAULT 0");
				    break;
				case 5:                    
			        db.execSQL("ALTER TABLE manga ADD COLUMN next_manga_common_id INTEGER");
			        db.execSQL("ALTER TABLE manga ADD COLUMN manga_series_common_id INTEGER");
					break;
				case 6:                    
			        db.execSQL("ALTER TABLE manga ADD COLUMN default_volume BOOL DEFAULT 0");
			        db.execSQL("ALTER TABLE manga ADD COLUMN default_issue BOOL DEFAULT 0");
					break;
				case 7:                    
			        db.execSQL("ALTER TABLE manga ADD COLUMN chapter INTEGER");
                    db.execSQL("ALTER TABLE manga ADD COLUMN is_chapter BOOL DEFAULT 0");
			        db.execSQL("ALTER TABLE manga ADD COLUMN epoch_pub_date INTEGER");
			        db.execSQL("ALTER TABLE manga ADD COLUMN epoch_exp_date INTEGER");
					db.execSQL("ALTER TABLE manga ADD COLUMN blank_first_page BOOL DEFAULT 0");
					break;
				default:
					break;
			}
		}        
	}
    
    /**
     * Collects android_product_id from purchased rows; a purchased row whose product id is NULL
     * adds a null entry to the set.
     */
    public static HashSet<String> getPurchasedProductIds(Context context)
    {
        HashSet<String> productIds = new HashSet<String>();
        Cursor c = null;
        try
        {
            String[] cols = new String[]
            {   "android_product_id"       
            };

            String[] qsArgs = new String[]{"1"};
            String mStatementSelection = "purchased = ? ";

            c = context.getContentResolver().query(IxlaTorMetadataProvider.mangaUri, cols, mStatementSelection, qsArgs, null);
            c.moveToFirst();
            while(!c.isAfterLast())
            {
                productIds.add(c.getString(0));
                c.moveToNext();
            }
        }
        finally
        {
            if(c != null)
                c.close();
        }
        return productIds;
    }

    public static int countManga(Context context)
    {
        Cursor c = null;
        try
        {
            String[] cols = new String[]
            {   "_id",
                    "id"
            };

            c = context.getContentResolver().query(IxlaTorMetadataProvider.mangaUri, cols, null, null, null);
            // The count is read before the finally block closes the cursor.
            return c.getCount();
        }
        finally
        {
            if(c != null)
                c.close();
        }
    }
}
