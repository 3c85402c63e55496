package com.ixlator.android.vizmangalib.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.AppResources.IdRes;
import com.ixlator.android.vizmangalib.AppResources.LayoutRes;
import com.ixlator.android.vizmangalib.AppResources.Strings;
import com.ixlator.android.vizmangalib.MangaIssue;
import com.ixlator.android.vizmangalib.activities.MangaDetailActivity;
import com.ixlator.android.vizmangalib.adapters.BaseMangaListAdapter;
import com.ixlator.android.vizmangalib.adapters.MangaListAdapter;

import java.util.Arrays;
import java.util.HashMap;

/**
 * This class is a fragment that shows a listing of the books you own, along
 * with basic data about each book and any actions you can take on a book that
 * don't require looking at the detail page. 
 * <p>
 * The layout is R.layout.my_manga_listview.
 *
 */
public class MyMangaListFragment2 extends Fragment 
	implements SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks {
	
	// =============================
	// Private Static Fields
	// =============================
		
	private static final String TAG = MyMangaListFragment2.class.getSimpleName();

	// =============================
	// Private Fields
	// =============================
	
    private Menu optionsMenu;
	private String[] seriesTitles;
	private MangaListAdapter adapter = null;
	private String selectedSeries = null;
	private boolean hasDownloads = false;
	private ListView listView;

	// =============================
	// Functions
	// =============================

	/**
	 * Should be called any time the seriesTitles of series we have changes.
	 */
	private void updateSeriesMenu() {
		Log.d(TAG, "updating series menu -- myMenu: " + optionsMenu + " // mySeries: " + seriesTitles);
		if (optionsMenu != null && seriesTitles != null) {
			// Assumes the first menu item has a submenu that holds the series entries; it is
			// rebuilt from scratch each time.
			SubMenu subMenu = optionsMenu.getItem(0).getSubMenu();
			subMenu.clear();
			for(int i=0; i < seriesTitles.length; i++) {
				subMenu.add(seriesTitles[i]);
			}
		}
	}

	/**
	 * Restart the loader that grabs series information, if it is already
	 * running, otherwise start it.
	 */
	private void restartSeriesLoader() {
		Loader l = getLoaderManager().getLoader(2);
		// Restarts only when loader 2 exists and reports isStarted(); otherwise initLoader
		// creates it or reuses it as is.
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
		// Loader 1 only decides hasDownloads; loader 2 supplies the rows shown in the list.
		switch (loader.getId()) {
		case 1:
			// as soon as we have our download status, restart it for the series title list
			hasDownloads = cursor.getCount() > 0;
			restartSeriesLoader();
			break;
			
		default:
			// The title list is rebuilt only for unfiltered results, so picking a series keeps the
			// full menu instead of shrinking it to one entry.
			if (selectedSeries == null) {
				// reset the series filter list when the full set of data is available
				int colNum = MangaIssue.COLUMN_INDEX.get("series_title");
				// Map keys remove duplicate titles; e.g. rows A, B, A give keys {A, B}.
				HashMap<String, String> seriesMap = new HashMap<String, String>();
				if (cursor.moveToFirst()) {
					String title = cursor.getString(colNum);
					seriesMap.put(title, title);
					while (cursor.moveToNext()) {
						title = cursor.getString(colNum);
						seriesMap.put(title, title);
					}		
				}
				// Slot 0 holds the "all series" entry, so the length is distinct titles plus one;
				// with {A, B} the array has 3 entries.
				seriesTitles = new String[seriesMap.keySet().size()+1];
				seriesTitles[0] = getString(Strings.all_series);
				int i = 1;
				for(String title : seriesMap.keySet()) {
					seriesTitles[i++] = title;
				}
				// Sorts from index 1 so the "all series" entry stays first.
				Arrays.sort(seriesTitles, 1, seriesTitles.length);
				updateSeriesMenu();
				// Rewinds the cursor after scanning so the adapter starts from the first row.
				cursor.moveToFirst();
			}
	
			// push the cursor to the UI
			adapter.setThumbsEnabled(true);
			adapter.reset();
			adapter.swapCursor(cursor);
			break;	
		}
	}

	/**
	 * To be called outside by the activity to provide the menu to this
	 * fragment, so it can add the series listing.
	 */
	public void setOptionsMenu(Menu menu) {
		optionsMenu = menu;
		updateSeriesMenu();
	}

	
	// =============================
	// Public Functions
	// =============================

	/**
	 * Update the view adapter to filter by the series. 
	 */
	public void filterBySeries(final String seriesTitle) {
		// Choosing the "all series" label clears the filter; any other title filters by exact
		// match.
		if (seriesTitle.equals(getString(Strings.all_series))) {
			selectedSeries = null;
		} else {
			selectedSeries = seriesTitle;
		}
		
		// request a new set of data to be loaded
		listView.setSelectionAfterHeaderView();
		restartSeriesLoader();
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
		case 1: 
			loader = MangaListAdapter.createLoader(getActivity(), "purchased = 1", null,
					      "series_title COLLATE NOCASE, volume");
			break;
		default: // series loader
			// Pending and downloaded items are always shown; which extra rows are added depends on
			// hasDownloads and the preference.
			String filter = "pending_action = 1 OR downloaded = 1";
			
			// if there are some downloaded items, filter on downloads only, otherwise use default filter
			if (!hasDownloads) {
				filter += " OR (published = 1 AND default_volume = 1)";	
			} else if (!AppHelper.getPreferenceBoolean(getActivity(), "SHOW_ONLY_DOWNLOADED")) {
			    // Filter equivalent to Library View if show_only_downloads is false, otherwise
			    // only pending and downloaded items are shown
			    filter += " OR purchased = 1";  
            } 
			if (selectedSeries == null) {
				loader = MangaListAdapter.createLoader(getActivity(), filter, null,
							  "series_title COLLATE NOCASE, volume");
			} else {
				// The base filter is parenthesised so its ORs cannot escape the series_title
				// condition.
				String selection = "series_title = ? AND (" + filter + ")";
				String[] selectionArgs = {selectedSeries};
				loader = MangaListAdapter.createLoader(getActivity(), selection, selectionArgs,
						  	  "series_title COLLATE NOCASE, volume");
			}
			break;
		}
		return loader;
	}

	/**
	 * The method called when the View for the the fragment is created.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(LayoutRes.my_manga_listview, container, false);
		
		// set up the list view
		listView = (ListView) rootView.findViewById(IdRes.my_manga_listview);
		adapter = new MangaListAdapter(getActivity());
		adapter.setSeriesFilter("series_title");
		listView.setAdapter(adapter);

		// set the scroll listener
		listView.setOnScrollListener(new ListView.OnScrollListener() {
			public void onScroll(AbsListView view, final int first, final int visible, final int total) {
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// disable the thumbnails while scrolling
				adapter.setThumbsEnabled(false);
			
				// if we have stopped scrolling, clear out all the thumbnails
				if (scrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Header rows come before data rows; when headers are on screen, child indices
					// below the first data row are skipped.
					int from = listView.getHeaderViewsCount();
					int start = 0;
					if (from > listView.getFirstVisiblePosition()) {
						start = from - listView.getFirstVisiblePosition();
					}
					for (int i=start; i < listView.getChildCount(); i++) {
						View row = listView.getChildAt(i);
						if (row != null) {
							BaseMangaListAdapter.MangaRowViewHolder holder = (BaseMangaListAdapter.MangaRowViewHolder) row.getTag();
							if (holder != null) {
								holder.thumb.loadImage(null);
							}
						}
					}
				}
			}
		});
		
		// set the click listener
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				MangaDetailFragment fragment = (MangaDetailFragment) 
						getFragmentManager().findFragmentById(IdRes.manga_detail_fragment);
				// A detail fragment already in the layout means a two-pane screen, so the row
				// loads there instead of starting a new activity.
				if (fragment != null && fragment.isInLayout()) {
					// this means we are on a tablet with a dual-pane and we want to handle this as such
					fragment.loadByRowId(id);
				} else {
					// create an intent that chains to the activity to show this page
					Intent intent = new Intent(view.getContext(), MangaDetailActivity.class);
					intent.putExtra("MANGA_ROW_ID", id);
					startActivity(intent);
				}
			}
		});

		// start the loading
		getLoaderManager().initLoader(1, null, this);

		// create a connection for preference changes involving this fragment
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

		return rootView;
	}

	@Override
	public void onDestroyView() {
	   super.onDestroyView();

	   // stop listening for preference changes
	   PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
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
		adapter.setThumbsEnabled(true);
		adapter.reset();
		adapter.swapCursor(null);
	}

	// =================================
	// SharedPreferenceChangeListener
	// =================================
	
	/**
	 * Call back for when preferences are changed -- we are only interested
	 * in hearing about the "show only downloaded" flag.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Any other key is ignored; only this flag changes the loader 2 query.
		if (key.equals("SHOW_ONLY_DOWNLOADED")) {
			restartSeriesLoader();
		}
	}
}
