/*
 * Moves reading bookmarks (manga id, page number and mark time) between JSON, ContentValues and
 * the provider's manga_bookmark table. loadBookmarks reads the table into a map keyed by manga id.
 * insertBookmark and syncBookmarks write through provider batches, and bookmarksToJson serializes
 * the loaded map. Writes depend on the UNIQUE manga_id column together with the provider's
 * replace-on-conflict insert, so each manga keeps one bookmark and a new insert overwrites it.
 * Each write is followed by notifyChange on the bookmark URI so that cursors registered there
 * refresh.
 */
package com.ixlator.android.vizmangalib.datastore;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookmarkStore {
	
	public static final String BOOKMARK_TABLE = "manga_bookmark";
	private static final String tag = BookmarkStore.class.getSimpleName();
	
	/**
	 * A missing or non-integer field makes getInt throw, and the method then returns null rather
	 * than a partial set of values.
	 */
	public static final ContentValues bookmarkFromJson(JSONObject obj) {
		ContentValues val = null;
		try {
			val = new ContentValues();
			val.put("manga_id", obj.getInt("manga_id"));
			val.put("pagenum", obj.getInt("pagenum"));
			val.put("mark_time", obj.getInt("mark_time"));
		} catch (JSONException e) {
			e.printStackTrace();
			val = null;
		}
		return val;
	}
	
	
	public static String bookmarkToJson(String mangaId, int pagenum, int markTime) {
		String json= "{";
		// mangaId is written unquoted, so a numeric id comes out as a JSON number: ("12", 5, 100)
		// gives {"manga_id":12,"pagenum":5,"mark_time":100}.
		json += "\"manga_id\":"+mangaId+",";
		json += "\"pagenum\":"+pagenum+",";
		json += "\"mark_time\":"+markTime;
		json += "}";
		
		return json;
	}
	/**
	 * Returns a map from manga id to ContentValues holding only pagenum and mark_time. The id is
	 * read with getString, so an id of 12 becomes the key "12".
	 */
	public static HashMap<String, ContentValues> loadBookmarks(Context context) {
		Cursor bookmarkCursor = null;
		HashMap<String, ContentValues> bookmarks = new HashMap<String, ContentValues>();
		try {
			String[] projection = {
					"manga_id",
					"pagenum",
					"mark_time"
			};
			ContentResolver resolver = context.getContentResolver();
			bookmarkCursor = resolver.query(IxlaTorMetadataProvider.bookmarkUri, projection, null, null, null);
			
			// On an empty cursor moveToFirst leaves it after the last row, so the loop never runs
			// and an empty map is returned.
			bookmarkCursor.moveToFirst();
			while (!bookmarkCursor.isAfterLast()) {
				String mangaId = bookmarkCursor.getString(0);
				ContentValues bookmark = new ContentValues();
				int pagenum = bookmarkCursor.getInt(1);
				bookmark.put("pagenum", pagenum);
				int markTime = bookmarkCursor.getInt(2);
				bookmark.put("mark_time", markTime);
				bookmarks.put(mangaId, bookmark);
				bookmarkCursor.moveToNext();
			}
			
		} finally {
			if (bookmarkCursor != null) bookmarkCursor.close();
		}
		

		
		
		return bookmarks;
	}
	
	/**
	 * Inserting for a manga that already has a bookmark replaces its row, because manga_id is
	 * UNIQUE and the provider inserts with CONFLICT_REPLACE. Batch failures are printed and
	 * swallowed, so the caller gets no signal.
	 */
	public final static void insertBookmark(Context context, String mangaId, int pagenum, int markTime) {
		ArrayList<ContentProviderOperation> dbOps = new ArrayList<ContentProviderOperation>();
    	ContentValues values = new ContentValues();
    	values.put("manga_id", mangaId);
    	values.put("pagenum", pagenum);
    	values.put("mark_time", markTime);
    	
    	try {
    		
    		dbOps.add(ContentProviderOperation
        			.newInsert(IxlaTorMetadataProvider.bookmarkUri)
        			.withValues(values)
        			.build());
    		context.getContentResolver().applyBatch(IxlaTorMetadataProvider.authority, dbOps);
    	
			context.getContentResolver().notifyChange(IxlaTorMetadataProvider.bookmarkUri, null);
			
    	} catch (RemoteException e) {
    		e.printStackTrace();
    	} catch (OperationApplicationException e) {
    		e.printStackTrace();
    	}
    	
	}
	/*
	 * Expects a response of the form
	 * {"ok": 1, "data": [{"manga_id": ..., "pagenum": ..., "mark_time": ...}, ...]}
	 * and stores each bookmark that is missing locally or newer than the stored one.
	 */
	public static void syncBookmarks(Context context, JSONObject response) {
		ArrayList<ContentProviderOperation> dbOps = new ArrayList<ContentProviderOperation>();
		try {
			if (response.getInt("ok") == 1 && response.get("data") != null) {
				JSONArray bookmarks = response.getJSONArray("data");
				
				HashMap<String, ContentValues> storedBookmarks = loadBookmarks(context);
				for (int j = 0; j < bookmarks.length(); j++) {
					ContentValues cv = bookmarkFromJson(bookmarks.getJSONObject(j));
					// getAsString turns the Integer from the JSON into text, which matches the
					// string keys from loadBookmarks. A malformed entry yields null cv here, and
					// the resulting exception ends the whole sync with no operation applied.
					String mangaId = cv.getAsString("manga_id");
					boolean update = false;
					if (!storedBookmarks.containsKey(mangaId)) {
						update = true;
					} else {
						ContentValues oldBookmark = storedBookmarks.get(mangaId);
						int oldTime = oldBookmark.getAsInteger("mark_time").intValue();
						int newTime = cv.getAsInteger("mark_time").intValue();
						// Only strictly newer bookmarks are queued: stored 100 and incoming 150
						// queues an insert, but equal times are skipped.
						if (oldTime < newTime) {
							update = true;
						}
							
					}
					if (update) {
	    	    		dbOps.add(ContentProviderOperation
	    	        			.newInsert(IxlaTorMetadataProvider.bookmarkUri)
	    	        			.withValues(cv)
	    	        			.build());
					}
				} 
				// All queued inserts go through one batch, which the provider runs in a single
				// transaction. The batch and the notification run even when nothing was queued.
				context.getContentResolver().applyBatch(IxlaTorMetadataProvider.authority, dbOps);
				context.getContentResolver().notifyChange(IxlaTorMetadataProvider.bookmarkUri, null);
			}
		} catch (Exception e) {
			// JSON, batch and null errors all end here and are only logged.
			Log.e(tag, "Problem syncing bookmark data...");
		}
		
	}
	
	
	   /**
     * Creates database table for reading bookmarks.
     * 
     * @param db Database to create table in.
     */
    public final static void createTable(SQLiteDatabase db) {
        
        // pagenum defaults to -1 and mark_time to 0 when an insert leaves them out.
        db.execSQL("CREATE TABLE " + BOOKMARK_TABLE + " ("
                    + BaseColumns._ID 
                        + " INTEGER PRIMARY KEY NOT NULL UNIQUE, "
                    + "manga_id"
                        + " INTEGER NOT NULL UNIQUE, "
                    + "pagenum" 
                        + " INTEGER DEFAULT -1,"
                    + "mark_time" 
                        + " INTEGER DEFAULT 0)");
    }
    
    
    /**
     * Upgrades table as incremental operation.
     * 
     * @param db Database to update.
     * @param oldversion Version from.
     * @param newversion Version to.
     */
    public final static void upgradeTable(SQLiteDatabase db, int oldversion, int newversion) {
    	
    }
    
	/*
	 * Serializes the stored bookmarks as a JSON array.
	 */
	public static String bookmarksToJson(Context context) {
		HashMap<String, ContentValues>bookmarks =  loadBookmarks(context);
		Iterator<String> iterator = bookmarks.keySet().iterator();
		String json = "[";
		while (iterator.hasNext()) {
			String mangaId = iterator.next();
			ContentValues bookmark = bookmarks.get(mangaId);
			json += bookmarkToJson(mangaId, bookmark.getAsInteger("pagenum"), bookmark.getAsInteger("mark_time"));
			// A comma is added only when another entry follows, so an empty table yields "[]".
			// Entry order follows HashMap iteration and is unspecified.
			if (iterator.hasNext()) {
				json += ",";
			}
		}
		json += "]";
		return json;
	}
	
}
