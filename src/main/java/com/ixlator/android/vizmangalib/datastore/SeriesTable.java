/*
 * Maintains series rows from server JSON and splits each entry between the series table and the
 * subscription series table by its can_subscribe flag. buildSeriesValues turns one entry into
 * values and also stores its right-to-left flag in shared preferences under the series title.
 * syncSeries clears both tables and inserts each entry into one of them in a single batch. It then
 * notifies both URIs and broadcasts a price refresh for subscription series.
 */
package com.ixlator.android.vizmangalib.datastore;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.billing.ProductKind;
import com.ixlator.android.vizmangalib.services.RefreshIxlaTorMetadata;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SeriesTable
{
    private static final String TAG = SeriesTable.class.getSimpleName();

	/**
	 * Returns null on any JSONException. Required keys include id, title, synopsis, keyart,
	 * keyart_url, imprint_title, rating and rtl, plus published, show_volume and can_subscribe,
	 * whose get call throws when they are absent.
	 */
	public final static ContentValues buildSeriesValues(JSONObject obj, Context context)
	{
		ContentValues vals = null;
		try
		{
			vals = new ContentValues();		
			vals.put("id", obj.getInt("id"));
			vals.put("title", obj.getString("title"));
			vals.put("synopsis", obj.getString("synopsis"));
			vals.put("keyart", obj.getString("keyart"));
			vals.put("keyart_url", obj.getString("keyart_url"));
			vals.put("imprint_title", obj.getString("imprint_title"));
			vals.put("published", obj.get("published").toString().equals("null") ? false : obj.getBoolean("published"));
			vals.put("rating", obj.getString("rating"));
			// show_volume is read as an integer, so only 1 gives true; JSON null gives false.
			vals.put("show_volume", obj.get("show_volume").toString().equals("null") ? false : obj.getInt("show_volume") == 1 ? true : false);	
			boolean can_subscribe = obj.get("can_subscribe").toString().equals("null") ? false : obj.getBoolean("can_subscribe") ? true : false;	
			vals.put("can_subscribe", can_subscribe);
			
			// The subscription price, promo text and product id are read, and required, only when
			// can_subscribe is true; a price of "9.99" becomes "$9.99".
			if(can_subscribe)
			{
				String subPrice = obj.getString("subscription_price");
				vals.put("subscription_price", subPrice.equals("null") ? "$XX.XX" : "$" + subPrice);
				vals.put("subscription_promo_text", obj.getString("subscription_promo_text"));
				vals.put("subscription_android_product_id", obj.getString("subscription_android_product_id"));
			}		
			SharedPreferences.Editor editor = context.getSharedPreferences("SERIES_RTL", Context.MODE_PRIVATE).edit();
			// Any rtl value other than the text "0" counts as right-to-left; the flag is keyed by
			// title and committed synchronously before the values are returned.
			boolean is_rtl = "0".equals(obj.getString("rtl").toString()) ? false : true;
			editor.putBoolean(obj.getString("title"), is_rtl);
			editor.commit();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			vals = null;
		}
		return vals;
	}
	

	public static void syncSeries(Context context, JSONObject jsonObj)
	{    				
		try
		{
			ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();		
			int rc = jsonObj.getInt("ok");
			if (rc == 1 && jsonObj.get("data") != null)
			{
				JSONArray arr = jsonObj.getJSONArray("data");
	
				//clear all series and subscription series
				mOperations.add(ContentProviderOperation.newDelete(IxlaTorMetadataProvider.seriesUri).build());
				mOperations.add(ContentProviderOperation.newDelete(IxlaTorMetadataProvider.subscriptionSeriesUri).build());
				
				for (int i = 0; i < arr.length(); i++)
				{
					JSONObject obj = arr.getJSONObject(i).getJSONObject("manga_series");
					ContentValues vals = buildSeriesValues(obj, context);
					// An entry missing a field gives null and is skipped.
					if (vals == null)
						continue;
					// can_subscribe picks the target table and is then removed, so it is never
					// inserted as a column.
					boolean is_subscription_series = vals.getAsBoolean("can_subscribe");
					
					vals.remove("can_subscribe");
					
					if(is_subscription_series)
					{
                        String android_product_id = vals.getAsString("subscription_android_product_id");
                        // Subscription series with a non-empty product id are stored unpublished;
                        // plain series keep the server's flag.
                        if (android_product_id != null && android_product_id.length() != 0)
                            vals.put("published", false); //publish toggle items with an android_product_id

						mOperations.add(ContentProviderOperation.newInsert(IxlaTorMetadataProvider.subscriptionSeriesUri).withValues(vals).build());
					}
					else
						mOperations.add(ContentProviderOperation.newInsert(IxlaTorMetadataProvider.seriesUri).withValues(vals).build());

					// The id is handed to startSeriesRefresh inside the loop, before this sync's
					// batch has been written.
					if (AppConfig.vizAppId == "5")
						RefreshIxlaTorMetadata.startSeriesRefresh(context, vals.getAsString("id"));
				}
				// Both deletes come first in the list, so one batch replaces the contents of both
				// tables.
				context.getContentResolver().applyBatch(IxlaTorMetadataProvider.authority, mOperations);
				context.getContentResolver().notifyChange(IxlaTorMetadataProvider.seriesUri, null);
				context.getContentResolver().notifyChange(IxlaTorMetadataProvider.subscriptionSeriesUri, null);

                Intent broadcastIntent = new Intent("FetchStorePrices");
                // Sends the SubscriptionMangaSeries ordinal, matching the price refresh that
                // MangaTable sends for volumes.
                broadcastIntent.putExtra("productType", ProductKind.SubscriptionMangaSeries.ordinal());
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
			}
		} 
		catch (Exception e)
		{        	
			Log.e(TAG, "Problem loading series data..." + e);
		}
	}

	public static final void createSeriesTable(SQLiteDatabase db)
	{
		// title and imprint_title are NOT NULL here; this table has no subscription columns
		// because only plain series are inserted into it.
		db.execSQL("CREATE TABLE series"
				+ "(_id INTEGER PRIMARY KEY NOT NULL, "
				+ "id INTEGER NOT NULL UNIQUE, " 
				+ "title TEXT NOT NULL, " 
				+ "synopsis TEXT, "
				+ "keyart TEXT, "
				+ "keyart_url TEXT, " 
				+ "imprint_title TEXT NOT NULL, "
				+ "published BOOL, " 
				+ "rating TEXT, " 
				+ "show_volume BOOL)");	    
	}
	
	public static void upgradeSeriesTable(SQLiteDatabase db, int oldVersion, int newVersion)
    {
	}
}
