/*
 * Lists the downloaded volumes (rows with downloaded = 1), ordered by series title ignoring case
 * and then by volume, and lets the user delete one after a yes/no prompt. A support-library loader
 * with id 1 builds its query through ManageVolumeAdapter.createLoader and hands the resulting
 * cursor to the adapter in onLoadFinished. A row tap reads the volume id from the row's view
 * holder tag, and confirming the dialog passes that id to DeleteManga.requestDelete. onLoaderReset
 * detaches the cursor from the adapter.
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

import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.adapters.ManageVolumeAdapter;
import com.ixlator.android.vizmangalib.services.DeleteManga;

public class ManageMangaFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
	private static final String TAG = ManageMangaFragment.class.getName();
	/**
	 * The selection string has no ? placeholders, so no arguments are bound.
	 */
	private static final String[] SELECTION_ARGS = null;

	private ManageVolumeAdapter mAdapter;

	public void handleLoadResult(Loader<Cursor> loader, Cursor cursor)
	{
		// Both onLoadFinished and the adapter's initial binding depend on this swap; the list
		// stays empty until the first cursor arrives.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
	{
		// Example: volumes 2 and 1 of a series titled "abc" and volume 1 of "Abd" sort as abc 1,
		// abc 2, Abd 1, because COLLATE NOCASE ignores letter case.
		return ManageVolumeAdapter.createLoader(getActivity(), "downloaded = 1", SELECTION_ARGS, "series_title COLLATE NOCASE, volume");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(AppResources.LayoutRes.manage_manga_list, container, false);
		ListView listView = (ListView) v.findViewById(AppResources.IdRes.manage_manga_list);
		mAdapter = new ManageVolumeAdapter(getActivity());
		listView.setAdapter( mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The tag is expected to be the ManageVolumeViewHolder the adapter set on the row;
				// a row without one makes this line throw.
				ManageVolumeAdapter.ManageVolumeViewHolder holder = (ManageVolumeAdapter.ManageVolumeViewHolder) view.getTag();
				// Kept final so the dialog's click listener can capture it after onItemClick
				// returns.
				final Integer volumeId = holder.volumeId;

				final Context context = getActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(AppResources.Strings.confirm_delete_volume))
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The volume id goes to the delete request as its decimal string,
                                // for example 42 becomes "42"; the dialog closes on its own after
                                // the click.
                                DeleteManga.requestDelete(context, false, String.valueOf(volumeId), false);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();

			}
		});


		// initLoader reuses an existing loader with id 1 when the view is recreated, so the last
		// cursor is delivered again rather than queried anew.
		getLoaderManager().initLoader(1, null, this);

		return v;
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor)
	{
		 handleLoadResult(loader, (Cursor) cursor);
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		// Removing the cursor stops the adapter from reading a cursor the loader is about to
		// close.
		mAdapter.swapCursor(null);
	}
}
