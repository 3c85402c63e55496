/*
 * Lists the downloaded volumes and lets the user delete one after confirming. Loader 1 queries the
 * downloaded volumes in issue date order. Each finished cursor goes to the list adapter, and a
 * reset swaps in null. Tapping a row reads the volume id from the row's view holder and shows a
 * Yes/No dialog. Only Yes passes that id to DeleteManga.
 */
package com.ixlator.android.vizmangalib.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlator.android.vizmangalib.AppResources.IdRes;
import com.ixlator.android.vizmangalib.AppResources.LayoutRes;
import com.ixlator.android.vizmangalib.AppResources.Strings;
import com.ixlator.android.vizmangalib.adapters.DownloadedVolumeAdapter;
import com.ixlator.android.vizmangalib.services.DeleteManga;

public class DownloadedMangaFragment extends Fragment implements LoaderManager.LoaderCallbacks {
	private static final String TAG = DownloadedMangaFragment.class.getName();

	/**
	 * The selection has no "?" placeholders, so the query takes no arguments.
	 */
	private static final String[] selectionArgs = null;

	private View rootView;
	private ListView listView;
	private DownloadedVolumeAdapter adapter;

	/** 
	 * Refresh the adapter. 
	 */
    public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);     
    }

    /**
     * Create a new instance of the Loader used to get Cursors of the Objects
     * we care about.
     */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rows must have the downloaded flag set to 1, and they are sorted by issue_date.
		return DownloadedVolumeAdapter.createLoader(getActivity(), "downloaded = 1", selectionArgs, "issue_date");
	}

	/**
	 * The method called when the View for the the fragment is created.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutRes.manage_manga_list, container, false);
		
		// set up the list view
		listView = (ListView) rootView.findViewById(IdRes.manage_manga_list);
		adapter = new DownloadedVolumeAdapter(getActivity());
		// The adapter must exist before the loader starts, because every callback swaps cursors
		// into it.
		listView.setAdapter(adapter);
		
		// set the click listener
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int pos, long id) {
				// The tag is cast to DownloadedVolumeViewHolder, so every row view the adapter
				// returns must carry one.
				final Integer volumeId = ((DownloadedVolumeAdapter.DownloadedVolumeViewHolder)view.getTag()).volumeId;
				final Context context = getActivity();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage (context.getString(Strings.confirm_delete_volume))
			       .setPositiveButton ("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			        	   // The volume id is sent as its string form, for example 42 becomes
			        	   // "42".
			        	   DeleteManga.requestDelete(context, true, String.valueOf(volumeId), false);
			           }
			       })
			       .setNegativeButton ("No", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			               dialog.cancel();
			           }
			       });
				builder.show();
			}
		});

		// After a configuration change, initLoader reuses the existing loader 1 and delivers its
		// last cursor, so the query does not run again.
		getLoaderManager().initLoader(1, null, this);
		return rootView;
	}

	/**
	 * Update the loaded data.
	 */
	public void onLoadFinished(Loader loader, Object data) {
		swapCursor(loader, (Cursor) data);
	}

	/**
	 * Reset the loaded data.
	 */
	public void onLoaderReset(Loader loader) {
		// Passing null makes the adapter drop the old cursor before the loader closes it.
		adapter.swapCursor(null);
	}
}
