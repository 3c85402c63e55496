/*
 * Applies database updates that arrive as intents, one at a time on the service's worker thread.
 * Operation 1 passes the URI, the paired column-name and value arrays, and a selection with its
 * arguments to IxlaTorMetadataProvider.batchUpdate; any other operation value, including a missing
 * one that reads as -1, does nothing.
 */
package com.ixlator.android.vizmangalib.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;

public class ModifyDatabase extends IntentService {
	private static final String LOG_TAG = ModifyDatabase.class.getName();
	
	/**
	 * Extra keys shared with the services that build these intents; the shown callers pass
	 * EXTRA_COLUMN_NAME and EXTRA_NEW_VALUE as arrays of equal length, paired by index.
	 */
	public static String EXTRA_OPERATION = "modify_database_op";
	public static String EXTRA_URI = "uri";
	public static String EXTRA_COLUMN_NAME = "column_name";
	public static String EXTRA_NEW_VALUE = "new_column_value";
	public static String EXTRA_SELECTION = "selection";
	public static String EXTRA_SELECTION_ARGS = "selection_args";
	
	public ModifyDatabase() {
		super(LOG_TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Context context = this.getApplicationContext();
		
		int operation = intent.getIntExtra(EXTRA_OPERATION, -1);
		switch(operation) {
			// update operation
			case 1:
				IxlaTorMetadataProvider.batchUpdate(context,
						Uri.parse(intent.getStringExtra(EXTRA_URI)),
						intent.getStringArrayExtra(EXTRA_COLUMN_NAME),
						intent.getStringArrayExtra(EXTRA_NEW_VALUE),
						intent.getStringExtra(EXTRA_SELECTION),
						intent.getStringArrayExtra(EXTRA_SELECTION_ARGS)
				);
				break;
		}
	}

}
