/*
 * Exposes the app's metadata SQLite database (manga, series, promo, bookmark and subscription
 * tables) through content URIs under the configured authority. A static UriMatcher maps each URI
 * to a code. insert, query, update and delete each switch on that code to pick a table, and each
 * throws IllegalArgumentException for codes it does not handle. applyBatch wraps a list of
 * operations in one transaction. The static batchUpdate helper builds a single update operation,
 * applies it through the resolver and then notifies. The inner helper creates and upgrades every
 * table by delegating to the per-table classes.
 */
package com.ixlator.android.vizmangalib.datastore;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

import com.ixlator.android.vizmangalib.AppConfig;

public class IxlaTorMetadataProvider extends ContentProvider {
	public final static String authority = AppConfig.contentAuthority;
    public static final Uri mangaUri = Uri.parse("content://" + authority + "/manga");
    public static final Uri seriesUri = Uri.parse("content://" + authority + "/series");
    public static final Uri promoUri = Uri.parse("content://" + authority + "/promo");
    public static final Uri bookmarkUri = Uri.parse("content://" + authority + "/manga_bookmark");
    
    public static final Uri subscriptionMangaUri = Uri.parse("content://" + authority + "/subscription_manga");
    public static final Uri subscriptionSeriesUri = Uri.parse("content://" + authority + "/subscription_series");
    
    
	/**
	 * Any unregistered URI matches as NO_MATCH (-1), which falls into the default branch of each
	 * switch.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final String tag = IxlaTorMetadataProvider.class.getSimpleName();
	/**
	 * Collection codes end in 00 and single-row codes end in 01. The single-row codes are matched
	 * by "#" patterns, which accept only digits.
	 */
	private static final int MANGA = 100;
	private static final int MANGA_ID = 101;
	private static final int SERIES = 200;
	private static final int SERIES_ID = 201;
	private static final int PROMO = 300;
	private static final int PROMO_ID = 301;
	private static final int BOOKMARK = 700;
	private static final int BOOKMARK_ID = 701;
	private static final int SUBSCRIBED_MANGA = 800;
	private static final int SUBSCRIBED_MANGA_ID = 801;
	private static final int SUBSCRIBED_SERIES = 900;
	private static final int SUBSCRIBED_SERIES_ID = 901;
    
    static {
        uriMatcher.addURI(authority, "manga", MANGA);
        uriMatcher.addURI(authority, "manga/#", MANGA_ID);
        
        uriMatcher.addURI(authority, "series", SERIES);
        uriMatcher.addURI(authority, "series/#", SERIES_ID);
        
        uriMatcher.addURI(authority, "promo", PROMO);
        uriMatcher.addURI(authority, "promo/#", PROMO_ID);
        
        // The bookmark path is the table name itself, so bookmarkUri above and BOOKMARK_TABLE must
        // keep the same name.
        uriMatcher.addURI(authority, BookmarkStore.BOOKMARK_TABLE, BOOKMARK);
        
        uriMatcher.addURI(authority, "subscription_manga", SUBSCRIBED_MANGA);
        uriMatcher.addURI(authority, "subscription_manga/#", SUBSCRIBED_MANGA_ID);
        uriMatcher.addURI(authority, "subscription_series", SUBSCRIBED_SERIES);
        uriMatcher.addURI(authority, "subscription_series/#", SUBSCRIBED_SERIES_ID);
    }

    private MetadataDatabaseHelper dbHelper;
    

    /**
     * Sets attrs[i] to vals[i] for each index, so vals needs at least attrs.length entries, and
     * every value is stored as a string. The update affects rows matching whereClause and
     * whereArgs. On failure the exception is printed and swallowed, and notifyChange is skipped.
     */
    public static void batchUpdate(Context context, Uri tableUri, String[] attrs, String[] vals, String whereClause, String[] whereArgs) {
    	ArrayList<ContentProviderOperation> dbOps = new ArrayList<ContentProviderOperation>();
    	ContentValues values = new ContentValues(attrs.length);
    	for (int i = 0; i < attrs.length; i++) {
    		values.put(attrs[i], vals[i]);
    	}
    	dbOps.add(ContentProviderOperation
    			.newUpdate(tableUri)
    			.withValues(values)
    			.withSelection(whereClause, whereArgs)
    			.build());
    	try {
    		context.getContentResolver().applyBatch(authority,dbOps);
    		context.getContentResolver().notifyChange(tableUri, null);
    	} catch (RemoteException e) {
    		e.printStackTrace();
    	} catch (OperationApplicationException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * synchronized so that batches from concurrent callers do not interleave their transactions on
     * the shared database.
     */
    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Each operation's apply calls back into this provider's insert, update or delete. Those
        // fetch the same database from dbHelper and so run inside this transaction.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // results is passed in so that later operations can back-reference earlier results
                // by index.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only if every operation succeeded; if one throws, endTransaction in finally
            // rolls all of them back.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
    
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final int uriType = uriMatcher.match(uri);
		final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		String tableName;
		
		// Only collection URIs are accepted, so bookmark and single-row URIs throw. No change
		// notification is sent here, so callers notify.
		switch (uriType) {
		case MANGA: 
			tableName = "manga";
			break;
		case SERIES: 
			tableName = "series";
			break;
		case PROMO:
			tableName = "promo";
			break;
		case SUBSCRIBED_MANGA:
			tableName = "subscription_manga";
			break;
		case SUBSCRIBED_SERIES:
			tableName = "subscription_series";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI:" + uri);
		}
		
		int numRows = db.delete(tableName, selection, selectionArgs);
		
		return numRows;
		
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final int uriType = uriMatcher.match(uri);
		final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		String tableName;
		
		switch (uriType) {
		case MANGA: 
			tableName = "manga";
			break;
		case SERIES: 
			tableName = "series";
			break;
		case PROMO:
			tableName = "promo";
			break;
		case BOOKMARK:
			tableName = BookmarkStore.BOOKMARK_TABLE;
			break;
		case SUBSCRIBED_MANGA:
			tableName = "subscription_manga";
			break;
		case SUBSCRIBED_SERIES:
			tableName = "subscription_series";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI:" + uri);
		}
		// CONFLICT_REPLACE deletes any row that collides on a UNIQUE column and then inserts the
		// new one. Inserting a bookmark for an existing manga_id therefore replaces it under a new
		// _id. On error the id is -1, and it is still appended to the URI.
		long id = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return ContentUris.withAppendedId(uri, id); 
		
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened or created lazily on the first
		// getReadableDatabase or getWritableDatabase call.
		dbHelper = new MetadataDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		final int uriType = uriMatcher.match(uri);
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		String tableName;
		  switch (uriType) {
	      case MANGA:
	    	  tableName = "manga";
	          break;
	      case MANGA_ID:
	    	  tableName = "manga";
	          // For single-row URIs the last segment becomes an _id filter, which
	          // SQLiteQueryBuilder ANDs with any caller selection: manga/42 yields _id=42.
	          qBuilder.appendWhere("_id=" + uri.getLastPathSegment());
	          break;
	      case SERIES:
	    	  tableName = "series";
	          break;
	      case SERIES_ID:
	    	  tableName = "series";
	          qBuilder.appendWhere("_id=" + uri.getLastPathSegment());
	          break;
	      case PROMO:
	    	  tableName = "promo";
	          break;
	      case PROMO_ID:
	    	  tableName = "promo";
	          qBuilder.appendWhere("_id=" + uri.getLastPathSegment());
	          break;
	      case BOOKMARK:
	    	  tableName = BookmarkStore.BOOKMARK_TABLE;
	    	  break;
	      case BOOKMARK_ID:
	    	  tableName = BookmarkStore.BOOKMARK_TABLE;
	          qBuilder.appendWhere("_id=" + uri.getLastPathSegment());
	          break;
	      case SUBSCRIBED_MANGA:
	    	  tableName = "subscription_manga";
	    	  break;
	      case SUBSCRIBED_MANGA_ID:
	    	  tableName = "subscription_manga";
	          qBuilder.appendWhere("_id=" + uri.getLastPathSegment());
	    	  break;
	      case SUBSCRIBED_SERIES:
	    	  tableName = "subscription_series";
	    	  break;
	      case SUBSCRIBED_SERIES_ID:
	    	  tableName = "subscription_series";
	          qBuilder.appendWhere("_id=" + uri.getLastPathSegment());
	    	  break;
	      default:
	          throw new IllegalArgumentException("Unknown URI: " + uri);
	      }
		  qBuilder.setTables(tableName);
		  
		  SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
		  Cursor cursor = qBuilder
				  .query(readableDatabase, 
						  projection, selection,
						  selectionArgs, null, null, sortOrder);
		  // Registers the cursor for change notifications on this URI, so notifyChange calls such
		  // as those in BookmarkStore prompt observers to requery.
		  cursor.setNotificationUri(getContext().getContentResolver(), uri);
		  return cursor;

	}
		  
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		int uriType = uriMatcher.match(uri);
		final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		String tableName;
		
		// Only manga and the two subscription collections can be updated; every other URI,
		// including single-row ones, throws.
		switch (uriType) {
		case MANGA:
			tableName = "manga";
			break;
			
		case SUBSCRIBED_MANGA:
			tableName = "subscription_manga";
			break;
			
		case SUBSCRIBED_SERIES:
			tableName = "subscription_series";
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI:" + uri);
		}
		
		int rowsUpdated = db
				.update(tableName, values, selection, selectionArgs);
		return rowsUpdated;
	}

	/**
	 * Opens ixlator_metadata.db. SQLiteOpenHelper calls onCreate when the file is new and
	 * onUpgrade when the stored version is below DATABASE_VERSION.
	 */
	private class MetadataDatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Raising this number makes existing installs run onUpgrade once, with the old and new
		 * versions passed through.
		 */
		private static final int DATABASE_VERSION = 7;
		private static final String DATABASE_NAME = "ixlator_metadata.db";

		public MetadataDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Creates database.
		 */
		@Override
		public void onCreate(SQLiteDatabase database) {
			MangaTable.createMangaTable(database);
			SeriesTable.createSeriesTable(database);
			PromoTable.createPromoTable(database);
			BookmarkStore.createTable(database);
			MangaDataStore.createMangaTable(database);
			SeriesDataStore.createSeriesTable(database);
		}

		/**
		 * Updates database incrementally.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
			// Each table's upgrade gets the same version pair and runs in this fixed order, so
			// each one must handle any version range by itself.
			MangaTable.upgradeMangaTable(db, oldversion, newversion);
			SeriesTable.upgradeSeriesTable(db, oldversion, newversion);
			PromoTable.upgradePromoTable(db, oldversion, newversion);
			BookmarkStore.upgradeTable(db, oldversion, newversion);
			MangaDataStore.upgradeMangaTable(db, oldversion, newversion);
			SeriesDataStore.upgradeSeriesTable(db, oldversion, newversion);
		}
	}		




}
