/*
 * Maintains the promo table from server JSON. syncPromos queues a delete of every existing promo,
 * then one insert per entry built by buildPromoValues, and applies them together in one batch
 * before notifying observers of promoUri. Entries missing any field are skipped, and an ok value
 * other than 1 leaves the table untouched.
 */
package com.ixlator.android.vizmangalib.datastore;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoTable
{

    private static final String TAG = PromoTable.class.getSimpleName();

	/**
	 * All eight fields are required; any JSONException returns null and drops the entry.
	 */
	public static ContentValues buildPromoValues(JSONObject obj)
	{
        ContentValues vals = null;
		try
		{
			
			vals = new ContentValues();
			vals.put("id", obj.getString("id"));
			vals.put("link_type", obj.getString("link_type"));
            vals.put("link_type_id", obj.getString("link_type_id"));
            vals.put("promo_type", obj.getString("promo_type"));
			vals.put("imgurl", obj.getString("imgurl"));
			vals.put("location", obj.getString("location"));
			vals.put("external_link", obj.getString("external_link"));
			vals.put("startdate", obj.getString("startdate"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			vals = null;
		}
		return vals;
	}
	
	public static void syncPromos(Context mContext, JSONObject jsonObj)
	{    			
		try
		{
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();		
			int rc = jsonObj.getInt("ok");
			if (rc == 1 && jsonObj.get("data") != null)
			{
				JSONArray arr = jsonObj.getJSONArray("data");
						
				//delete all the old promos
				ops.add(ContentProviderOperation.newDelete(IxlaTorMetadataProvider.promoUri).build());			
				
				for (int i = 0; i < arr.length(); i++)
				{
					// Each data element wraps its fields in a "mangapromos" object; a missing
					// wrapper throws, and the catch below aborts the whole sync before the batch
					// is applied.
					JSONObject obj = arr.getJSONObject(i).getJSONObject("mangapromos");
					ContentValues vals = buildPromoValues(obj);
					// A promo missing a field gives null and is skipped.
					if (vals == null)
						continue;
					ops.add(ContentProviderOperation.newInsert(IxlaTorMetadataProvider.promoUri).withValues(vals).build());
				}
				mContext.getContentResolver().applyBatch(IxlaTorMetadataProvider.authority, ops);
				mContext.getContentResolver().notifyChange(IxlaTorMetadataProvider.promoUri, null);
			}
		} 
		catch (Exception e)
		{        	
			Log.e(TAG, "Problem loading promo data..." + e);
		}
	}

    public static final void createPromoTable(SQLiteDatabase db)
	{
		// The columns match the eight keys from buildPromoValues plus the local _id.
		db.execSQL("CREATE TABLE promo ("
				+ "_id INTEGER PRIMARY KEY NOT NULL UNIQUE, "
				+ "id INTEGER NOT NULL UNIQUE, "
                + "link_type TEXT, "
				+ "link_type_id INTEGER, "
				+ "promo_type TEXT, "
				+ "imgurl TEXT, "
				+ "location TEXT, "
                + "external_link TEXT, "
				+ "startdate TEXT )");
	}
	
	public static void upgradePromoTable(SQLiteDatabase db, int oldVersion, int newVersion)
    {
	}
}
