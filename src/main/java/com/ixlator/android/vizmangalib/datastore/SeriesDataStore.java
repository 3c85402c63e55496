/*
 * Reads and defines the subscription series table. getSeriesIds and
 * getActiveSubscriptionProductIds query it through the content provider, while createSeriesTable
 * and upgradeSeriesTable build its schema. The upgrade rebuilds the table through
 * createSeriesTable, so the rebuilt table has the same columns as a new one.
 */
package com.ixlator.android.vizmangalib.datastore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import java.util.HashSet;

public class SeriesDataStore {

	private static final String TAG = SeriesDataStore.class.getSimpleName();

	private static final String[] SERIES_COLUMNS = new String[]{"_id","id"};
	
	/**
	 * Returns the distinct id values of all series rows; an empty table gives an empty set.
	 */
	public static HashSet<String> getSeriesIds(Context context) {
		HashSet<String> seriesIds = new HashSet<String>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					IxlaTorMetadataProvider.subscriptionSeriesUri,
					SERIES_COLUMNS,
					null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {				
				seriesIds.add(cursor.getString(1));
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return seriesIds;
	}

	public static final void createSeriesTable(final SQLiteDatabase db){
		db.execSQL(
				"CREATE TABLE " + "subscription_series" + "(" +
						"_id" + " INTEGER PRIMARY KEY NOT NULL, " +
						"id" + " INTEGER NOT NULL UNIQUE, " +
						"subscription_android_product_id" + " TEXT DEFAULT NULL, " +
						"title" + " TEXT NOT NULL, " + 
						"synopsis" + " TEXT, " + 
						"keyart" + " TEXT, " + 
						"keyart_url" + " TEXT, " + 
						"imprint_title" + " TEXT NOT NULL, " + 
						"published" + " BOOL, " + 
						"rating" + " TEXT, " + 
						"show_volume" + " BOOL, " + 
						"subscription_promo_text" + " TEXT, " + 
						"subscription_price" + " TEXT," +
						"valid_from" + " INTEGER DEFAULT 0," +
						"valid_to" + " INTEGER DEFAULT 0," +
						"is_auto_renew" + " TEXT NOT NULL DEFAULT 'no'" +
				")"
				);
	}
	
	/**
	 * Step 2 drops and recreates the table, discarding all its rows. Any upgrade that starts below
	 * version 2 passes through this step, for example from 1 to 4.
	 */
	public static void upgradeSeriesTable(final SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int version = oldVersion + 1; version <= newVersion; version++) {
			switch (version) {
			
			case 2:
				db.execSQL("DROP TABLE IF EXISTS " + "subscription_series");
				createSeriesTable(db);				
				break;				
			}
		}		
	}	
		
	private static final String[] SUBSCRIPTION_PRODUCT_IDS_PROJECTION = 
			new String[]{"subscription_android_product_id", "valid_to"};
	
	/**
	 * Returns the product ids of subscriptions whose end date lies in the future. All rows are
	 * read and filtered here rather than in SQL.
	 */
	public static HashSet<String> getActiveSubscriptionProductIds(Context context) {
		HashSet<String> validProducts = new HashSet<String>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					IxlaTorMetadataProvider.subscriptionSeriesUri,
					SUBSCRIPTION_PRODUCT_IDS_PROJECTION,
					null, null, null);
			
			Time nowTime = new Time();
			nowTime.setToNow();
			// The current time in whole seconds since the epoch, the unit that valid_to is
			// compared in.
			final long now = nowTime.toMillis(false) / 1000;
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final long  endDate = cursor.getLong(1);
				// A valid_to of 0 never counts as active. Otherwise only end dates strictly after
				// now qualify, so an end date equal to now is already expired.
				if (endDate != 0 && endDate > now)
					validProducts.add(cursor.getString(0));
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return validProducts;
	}
}
