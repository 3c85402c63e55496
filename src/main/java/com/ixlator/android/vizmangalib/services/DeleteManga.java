/*
 * Removes downloaded manga from storage in two phases. A caller first queues a ModifyDatabase
 * update that clears downloaded and volume_size and sets pending_action to 2, then queues this
 * service with the manga id. The handler deletes the page files and resets pending_action to 0
 * only if the row still reads pending_action 2 and external storage is writable, so a row not
 * marked for deletion is left alone. A delete_expired request instead finds chapter rows that are
 * expired or unpublished and queues the same pair of intents for each one. Database writes here go
 * through ModifyDatabase intents.
 */
package com.ixlator.android.vizmangalib.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixlator.android.vizmangalib.adapters.MangaPagerAdapter;
import com.ixlator.android.vizmangalib.datastore.MangaDataStore;
import com.ixlator.android.vizmangalib.datastore.MangaTable;
import com.ixlator.android.vizmangalib.datastore.StorageUtils;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class DeleteManga extends IntentService {
	private static final String LOG_TAG = DeleteManga.class.getSimpleName();

	public DeleteManga() {
		super(LOG_TAG);
	}

	/**
	 * Runs on the service's worker thread when a delete_expired intent arrives. The per-manga
	 * intents it starts for this same service are queued behind the current one, so they run after
	 * this method returns.
	 */
	private void deleteExpired() {
		Context context = getApplicationContext();
		
		// Whole seconds since the epoch, e.g. getTime() of 5,999 ms gives 5; the where clause
		// compares the epoch_* columns against this value.
		long nowEpoch = (new Date().getTime() / 1000);
		String hasExpiredClause = "(epoch_exp_date IS NOT NULL AND epoch_exp_date < " + nowEpoch + ")";
		// A publish date equal to now also counts as not yet published, because the test is >=.
		String isntPublishedClause = "(epoch_pub_date IS NOT NULL AND epoch_pub_date >= " + nowEpoch + ")";
		
		// Selects chapter rows that are past expiry, flagged published = 0, or not yet published;
		// a row with a null date can match only through the other tests.
		String whereClause = "(is_chapter = 1) AND (" + hasExpiredClause + " OR (published = 0) OR " + isntPublishedClause + ")";
		Set<String> mangaIds = MangaTable.queryMangaIds(context, whereClause, null);
		
		for (String mangaId : mangaIds) {
			// Same reset as requestDelete's non-subscription branch: clear downloaded and
			// volume_size and set pending_action to 2, which deleteManga requires before it
			// removes files.
			Intent modifyDB = new Intent(context, ModifyDatabase.class);
			modifyDB.putExtra(ModifyDatabase.EXTRA_OPERATION, 1);
			modifyDB.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.mangaUri.toString());
			modifyDB.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, new String[]{"downloaded", "volume_size", "pending_action"});
			modifyDB.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[]{"0","0", String.valueOf(2)});
			modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION, "id = ? ");
			modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION_ARGS, new String[] { mangaId });
			context.startService(modifyDB);
			
			// subscription_manga false makes deleteManga check and reset the row through the manga
			// table rather than the subscription table.
			Intent deleteManga = new Intent(context, DeleteManga.class);
			deleteManga.putExtra("manga_id", mangaId);
			deleteManga.putExtra("subscription_manga", false);
			context.startService(deleteManga);
		}
	}
	
	/**
	 * Only the flag is sent; onHandleIntent checks it before anything else, so no manga_id is
	 * needed.
	 */
	public static void requestExpiredDelete(Context theContext) {
		Intent deleteExpired = new Intent(theContext, DeleteManga.class);
		deleteExpired.putExtra("delete_expired", true);
		theContext.startService(deleteExpired);
	}
	
	/**
	 * When subscription is true, the subscription table row is reset, and entitled additionally
	 * sets its entitled column to 0; otherwise the manga table row is reset and entitled is
	 * ignored.
	 */
	public static void requestDelete(Context theContext, boolean subscription, String mangaId, boolean entitled) {
		Intent modifyDB = new Intent(theContext, ModifyDatabase.class);
		modifyDB.putExtra(ModifyDatabase.EXTRA_OPERATION, 1);

		if (subscription) {
			ArrayList<String> columns = new ArrayList<String>();
			columns.add("downloaded");
			columns.add("volume_size");
			columns.add("pending_action");
			
			ArrayList<String> values = new ArrayList<String>();
			values.add("0");
			values.add("0");
			values.add(String.valueOf(2));
			
			if (entitled) {
				columns.add("entitled");
				values.add("0");
			}
			
			// Arrays are sized to the lists so toArray fills them in place; columns and values
			// stay paired by index, e.g. four of each when entitled is true.
			String[] colArray = new String[columns.size()];
			String[] valArray = new String[values.size()];

			modifyDB.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.subscriptionMangaUri.toString());
			modifyDB.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, columns.toArray(colArray));
			modifyDB.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, values.toArray(valArray));
			modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION, "id = ? ");
			modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION_ARGS, new String[] { mangaId });
		} else {
			modifyDB.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.mangaUri.toString());
			modifyDB.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, new String[]{"downloaded", "volume_size", "pending_action"});
			modifyDB.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[]{"0","0", String.valueOf(2)});
			modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION, "id = ? ");
			modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION_ARGS, new String[] { mangaId });
		}
		theContext.startService(modifyDB);
		
		// Queued after the database update; deleteManga proceeds only when it finds pending_action
		// 2 on the row.
		Intent deleteManga = new Intent(theContext, DeleteManga.class);
		deleteManga.putExtra("manga_id", mangaId);
		deleteManga.putExtra("subscription_manga", subscription);
		theContext.startService(deleteManga);
	}
	

	/**
	 * Three checks must pass before files are removed: a non-null id, writable external storage,
	 * and a row with this id whose pending_action is 2 in the table chosen by subscription.
	 * Failing any of them only logs.
	 */
	private void deleteManga(String mangaId, boolean subscription) {
		Context context = getApplicationContext();
		
		boolean safeToDelete = true;

		if (mangaId == null) {
			Log.e(LOG_TAG, "Cannot delete manga; mangaId is null");
			safeToDelete = false;
		}

		// Checked even when the id is null, so both problems can be logged in one run.
		if (!StorageUtils.isExternalStorageAvailable(true)) {
			Log.e(LOG_TAG, "Cannot delete manga; external storage is not available for write.");
			safeToDelete = false;
		}

		if (safeToDelete == true) {
			Set<String> mIds;
			if (subscription) {
				// Subscription rows are read through MangaDataStore and other manga through
				// MangaTable, matching the URIs used for the update below.
				mIds = MangaDataStore.queryIds(context, "pending_action = 2 and id = ?", new String[] { mangaId });
			} else {
				mIds = MangaTable.queryMangaIds(context, "pending_action = 2 and id = ?", new String[] { mangaId });
			}
			// Only the first matching id is checked
			Iterator<String> idIterator = mIds.iterator();
			// An empty set means the row is missing or is not marked for deletion.
			if (!idIterator.hasNext() || !idIterator.next().equals(mangaId))
			{
				Log.e(LOG_TAG, "Cannot delete manga - pending action is not deleting.");
				safeToDelete = false;
			}
		}
		if (safeToDelete == true) {
			// The saved page position is cleared before the files go; afterwards pending_action
			// returns to 0 so the row no longer reads as awaiting deletion.
			MangaPagerAdapter.clearCurrentPage(context, mangaId);
			StorageUtils.deleteMangaFiles(context, mangaId);
			
			Intent modifyDB = new Intent(context, ModifyDatabase.class);
			modifyDB.putExtra(ModifyDatabase.EXTRA_OPERATION, 1);
			
			if (subscription) {
				modifyDB.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.subscriptionMangaUri.toString());
				modifyDB.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, new String[]{"pending_action"});
				modifyDB.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[]{String.valueOf(0)});
				modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION, "id = ? ");
				modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION_ARGS, new String[] { String.valueOf(mangaId) });
			} else {
				modifyDB.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.mangaUri.toString());
				modifyDB.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, new String[]{"pending_action"});
				modifyDB.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[]{String.valueOf(0)});
				modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION, "id = ? ");
				modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION_ARGS, new String[] { String.valueOf(mangaId) });
			}
			context.startService(modifyDB);
			
		} else {
			Log.e(LOG_TAG, "Error deleting manga; bad ID or pending action is not deleting.");
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The delete_expired flag takes priority, so a request carrying both it and a manga_id
		// runs only the expiry sweep.
		if (intent.getBooleanExtra("delete_expired", false)) {
			deleteExpired();
		} else {
			boolean subscription = intent.getBooleanExtra("subscription_manga", false);
			deleteManga(intent.getStringExtra("manga_id"), subscription);
		}
	}
}
