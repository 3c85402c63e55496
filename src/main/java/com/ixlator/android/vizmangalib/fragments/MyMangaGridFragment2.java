package com.ixlator.android.vizmangalib.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.ixlator.android.vizmangalib.AppResources.IdRes;
import com.ixlator.android.vizmangalib.AppResources.LayoutRes;
import com.ixlator.android.vizmangalib.AppResources.Strings;
import com.ixlator.android.vizmangalib.MangaIssue;
import com.ixlator.android.vizmangalib.adapters.MangaListAdapter;
import com.ixlator.android.vizmangalib.adapters.MyMangaAdapter;

/**
 * This class is a fragment that shows the covers of the books you own, along with
 * basic data about each book and any actions you can take on a book that don't
 * require looking at the detail page. 
 * <p>
 * The layout is R.layout.my_manga_gridview.
 *
 */
public class MyMangaGridFragment2 extends Fragment implements LoaderManager.LoaderCallbacks {

	// =============================
	// Private Static Fields
	// =============================
		
	private static final String TAG = MyMangaGridFragment2.class.getSimpleName();
	
	// =============================
	// Private Fields
	// =============================

	private MyMangaAdapter adapter = null;
	private GridView gridView;
	private FrameLayout defaultMangaFrame;
	private String subscriptionSeriesTitle = null;
	
	// =============================
	// Private Functions
	// =============================
	
	/**
	 * Restart the loader that grabs series information, if it is already
	 * running, otherwise start it.
	 */
	private void restartSeriesLoader() {
		Loader l = getLoaderManager().getLoader(2);
		if (l != null && l.isStarted()) {
			getLoaderManager().restartLoader(2, null, this);
		} else {
			getLoaderManager().initLoader(2, null, this);
		}
	}
	
	/**
	 * Load specified cursor with this adapter.
	 */
	public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
		int pos = 0;
		// Loader 1 returns owned issues; loader 2 is used only when loader 1 is empty, to show a
		// default issue instead of the grid.
		switch (loader.getId()) {
		case 2:
			// show the first default issue in a detail view in place of the grid
			if (cursor.moveToFirst()) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

				final int idIdx = MangaIssue.COLUMN_INDEX.get("id");
				final Long mangaId = cursor.getLong(idIdx);

				// Posted so the transaction is not committed inside the load-finished callback.
				Handler mHandler = new Handler();
				mHandler.post(new Runnable() {
				    @Override
				    public void run() {
				    	FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.replace(IdRes.default_manga_frame, new MangaDetailFragment(), "default_fragment");
						transaction.commit();

						// wait for the detail fragment to be added before setting it up
						Handler mHandler = new Handler();
						mHandler.post(new Runnable() {
						    @Override
						    public void run() {
						    	MangaDetailFragment fragment = (MangaDetailFragment) fragmentManager.findFragmentByTag("default_fragment");
						    	fragment.setShowActionBar(false);
						    	fragment.setMode(1);
						    	View v = fragment.getView();
								// remove the scroll view background
								v.findViewById(IdRes.mangaDetailScrollview).setBackgroundResource(0);

						    	fragment.loadByMangaId(mangaId);
						    	
						    	gridView.setVisibility(View.GONE);
						    	defaultMangaFrame.setVisibility(View.VISIBLE);
						    }
					    });
				    }
				});
				adapter.setShowPlaceholder(true);
				// Clears the grid, which is hidden while the default issue is shown.
				adapter.swapCursor(null);
			}
			break;
			
		case 1:
			// if nothing is owned, we need to get the default issue first and show a detailed view
			if (cursor.getCount() > 0) {
				defaultMangaFrame.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);

				// find the "-1" sort entry and select the one in front of that, since that'll be the top
				// of the group
				int position = cursor.getPosition(); // store where we are to plunk ourselves back somewhere after this
				cursor.moveToFirst();
				int idIdx = MangaIssue.SHORT_COLUMN_INDEX.get("id");
				// Counts rows before the first id equal to "-1"; if none exists pos stops at count
				// minus one. E.g. "-1" at index 3 gives pos 3 and selection 2.
				for (String id = cursor.getString(idIdx); !id.equals("-1") && cursor.moveToNext(); id = cursor.getString(idIdx)) {
					pos++;
				}
				int selection = pos > 0 ? pos - 1 : pos;
				cursor.moveToPosition(position);
				adapter.setShowPlaceholder(true);
				adapter.swapCursor(cursor);
				gridView.setSelection(selection);
			} else {
				// nothing to show in the grid, load the default issue instead
				restartSeriesLoader();
			}
			break;
		}
	}

	// =============================
	// Interface Implementations
	// =============================

	//  =================================
	// LoaderManager.LoaderCallbacks<S>
	// =================================

	/**
	 * Create a new instance of the Loader used to get Cursors of the Objects
	 * we care about.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch(id) {
		case 2:
			// find the published default issues
			loader = MangaListAdapter.createLoader(getActivity(), "default_issue = 1 AND published = 1", null,
					      "series_title COLLATE NOCASE, volume");
			break;
			
		case 1: 
			// entitled, pending, downloaded or free issues
			loader = MyMangaAdapter.createLoader(getActivity(), "entitled = 1 OR pending_action = 1 OR downloaded = 1 OR free = 1", null,
					      "issue_date");
			break;
		}
		return loader;
	}

	/**
	 * The method called when the View for the the fragment is created.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		subscriptionSeriesTitle = getString(Strings.subscription_series);
		View rootView = inflater.inflate(LayoutRes.my_manga_gridview, container, false);
		
		// set up the grid view
		gridView = (GridView) rootView.findViewById(IdRes.my_manga_gridview);
		defaultMangaFrame = (FrameLayout) rootView.findViewById(IdRes.default_manga_frame);
		adapter = new MyMangaAdapter(getActivity());
		gridView.setAdapter(adapter);

		// set the scroll listener
		gridView.setOnScrollListener(new GridView.OnScrollListener() {
			public void onScroll(AbsListView view, final int first, final int visible, final int total) {
			}
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// hide the placeholders while scrolling
				adapter.setShowPlaceholder(false);
			
				// if we have stopped scrolling, clear out all the thumbnails
				if (scrollState == GridView.OnScrollListener.SCROLL_STATE_IDLE) {
					for (int i=0; i < gridView.getChildCount(); i++) {
						View row = gridView.getChildAt(i);
						if (row != null) {
							MyMangaAdapter.MyMangaViewHolder holder = (MyMangaAdapter.MyMangaViewHolder) row.getTag();
							if (holder != null) {
								holder.cover.loadImage(null);
							}
						}
					}
				}
			}
		});
		
		// start the loading with the owned issues -- if we don't have any of these, then query
		// again for the default issue and show that
		getLoaderManager().initLoader(1, null, this);
		
		return rootView;
	}

	//  =================================
	// LoaderManager.LoaderCallbacks<T> 
	// =================================

	/**
	 * Update the loaded data.
	 */
	public void onLoadFinished(Loader loader, Object data) {
		onCursorLoaded(loader, (Cursor) data);
	}

	/**
	 * Reset the loaded data.
	 */
	public void onLoaderReset(Loader loader) {
		// Only loader 1's cursor is held by the adapter; loader 2's cursor is not kept after use.
		switch(loader.getId()) {
		case 1:
			adapter.setShowPlaceholder(true);
			adapter.swapCursor(null);
			break;
		}
	}
}
