/*
 * Shows one series: a header row with key art, rating and a collapsible synopsis sits above a list
 * of the series' volumes. After the view exists, a caller invokes loadSeriesByIdColumn or
 * loadSeriesByPath. Either one clears the list, queries the series content provider on the calling
 * thread for the five projection columns, and hands the cursor to bindSeries. bindSeries fills the
 * header and stores the series id and title. It starts loader 1 when a title is known and asks the
 * refresh service to update the series. onCreateLoader builds that loader's query from the stored
 * title, and the loader callbacks swap its cursor into the adapter, while tapping a volume row
 * shows it in an in-layout detail fragment or opens the detail activity.
 */
package com.ixlator.android.vizmangalib.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.AppResources.DrawableRes;
import com.ixlator.android.vizmangalib.AppResources.IdRes;
import com.ixlator.android.vizmangalib.AppResources.LayoutRes;
import com.ixlator.android.vizmangalib.activities.MangaDetailActivity;
import com.ixlator.android.vizmangalib.adapters.BaseMangaListAdapter;
import com.ixlator.android.vizmangalib.adapters.MangaListAdapter;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;
import com.ixlator.android.vizmangalib.services.RefreshIxlaTorMetadata;
import com.ixlator.android.vizmangalib.ui.VizRemoteImageView;

import java.util.HashMap;

/**
 * Implements the raw LoaderCallbacks type, so loader results arrive as a plain Object and an
 * untyped Loader, which is why the callbacks below cast.
 */
public class SeriesViewFragment extends Fragment implements LoaderManager.LoaderCallbacks {
	
    private static final String TAG = SeriesViewFragment.class.getSimpleName();
    
    /**
     * Both load methods use this array as the query projection, so its order fixes each column's
     * position in the returned cursor.
     */
    private static final String[] SERIES_COLUMNS = {
    	"id",
    	"keyart_url",
    	"rating",
    	"synopsis",
    	"title"
    };
    
    /**
     * Maps each projection name to its position, filled once when the class loads; for example
     * "rating" maps to 2 and "title" to 4, and bindSeries passes these positions to the cursor
     * getters.
     */
    private static final HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>(SERIES_COLUMNS.length);
	static {
		for (int i = 0; i < SERIES_COLUMNS.length; i++) columnIndexes.put(SERIES_COLUMNS[i], i);
	}
    
    private View rootView;

    private VizRemoteImageView keyArt;
    private ImageView ratingView;
    private TextView synopsisView;
    private ImageView leftArrow, rightArrow;
    
    /**
     * Both are set only by bindSeries from the first cursor row; seriesTitle is what
     * onCreateLoader matches volumes against, and seriesId is what the refresh is requested for.
     */
    private String seriesId;
    private String seriesTitle;
    
    /**
     * True while the synopsis is shown; only the header click listener flips it, and later
     * bindSeries calls keep its value.
     */
    private boolean expanded = false;
    
    private LinearLayout headerLayout;
    private ListView listView;
    private MangaListAdapter adapter;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here: the fragment manager adds the returned view to container.
		rootView = inflater.inflate(LayoutRes.series_view, container, false);
		
		listView = (ListView) rootView.findViewById(IdRes.series_listview);
		
		// Inflated against the list so it gets list layout parameters, but not attached;
		// addHeaderView attaches it, and it takes adapter position 0.
		View headerView = inflater.inflate(LayoutRes.series_keyart_view, listView, false);
		
		keyArt = (VizRemoteImageView) headerView.findViewById(IdRes.keyart);
		keyArt.applyWidthRatio(headerView, 1.0, !AppConfig.lowMemoryDevice);
		headerLayout = (LinearLayout) headerView.findViewById(IdRes.seriesHeader);
		synopsisView = (TextView) headerView.findViewById(IdRes.synopsis);
		ratingView = (ImageView) headerView.findViewById(IdRes.rating);
		leftArrow = (ImageView) headerView.findViewById(IdRes.leftArrow);
		rightArrow = (ImageView) headerView.findViewById(IdRes.rightArrow);
		
		// Added before setAdapter, since ListView on older platform releases rejects header views
		// added after an adapter is set.
		listView.addHeaderView(headerView);
		
		adapter = new MangaListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change of scroll state switches adapter thumbnails off; only the two load
				// methods and the loader callbacks switch them back on.
				adapter.setThumbsEnabled(false);
				
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					int start = 0;
					int headerViews = listView.getHeaderViewsCount();
					int firstVisiblePos = listView.getFirstVisiblePosition();
					// Skips children that are still header views: with one header and first
					// visible position 0, start is 1, so child 0 (the header) is left out; once
					// the header has scrolled off, start stays 0.
					if (firstVisiblePos < headerViews) start = headerViews - firstVisiblePos;
					int endPos = listView.getChildCount();
					for (int i = start; i < endPos; i++) {
						View v = listView.getChildAt(i);
						if (v != null) {
							// Null children and rows without a view holder tag are skipped; every
							// other visible row's thumb gets loadImage(null).
							BaseMangaListAdapter.MangaRowViewHolder holder = (BaseMangaListAdapter.MangaRowViewHolder) v.getTag();
							if (holder != null) holder.thumb.loadImage(null);
						}
					}
				}
				
			}
				
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View v, int pos, long id){
        		// Position 0 is the header, so only volume rows react; id is the adapter's row id
        		// for the tapped volume.
        		if (pos > 0) {
    				MangaDetailFragment detailFragment = (MangaDetailFragment) getFragmentManager().findFragmentById(IdRes.manga_detail_fragment);
    				// isInLayout is true only for a fragment declared in the activity's layout
    				// XML, so such a layout shows the volume in place, and any other layout opens
    				// the detail activity with the row id.
    				if (detailFragment != null && detailFragment.isInLayout()) {
    					detailFragment.loadByRowId(id);
    				} else {
    					Intent i = new Intent(v.getContext(), MangaDetailActivity.class);
    					i.putExtra("MANGA_ROW_ID", id);
    					i.putExtra("SOURCE", 1);
    					startActivity(i);
    				}
        		}
        	}
        });
		
		return rootView;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The raw callback type makes this cast necessary; a result that is not a Cursor would
		// throw ClassCastException here.
		onLoaderData(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Only loader 1 is handled; removing its cursor from the adapter keeps the list from
		// reading a cursor the loader is releasing.
		switch (loader.getId()) {
			case 1:
				adapter.setThumbsEnabled(true);
				adapter.swapCursor(null);
				break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null or empty title yields no loader, so loader 1 only ever queries by a title that
		// bindSeries read from a row.
		if (seriesTitle != null && !seriesTitle.equals("")) {
			switch (id) {
				case 1:
					// Matches volume rows of this series (chapter is null) that are published or
					// purchased, ordered by volume and then by the free column descending.
					String selection = "series_title = ? and (published = 1 or purchased = 1) and chapter IS NULL";
					String[] selectionArgs = new String[1];
					selectionArgs[0] = seriesTitle;
					String sortOrder = "volume, free desc";
					return MangaListAdapter.createLoader(getActivity(), selection, selectionArgs, sortOrder);
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public void onLoaderData(Loader<Cursor> loader, Cursor data){
		// Same id rule as onLoaderReset; thumbnails are switched back on before the new cursor is
		// swapped in.
		switch (loader.getId()) {
			case 1:
				adapter.setThumbsEnabled(true);
				adapter.swapCursor(data);
				break;
		}
	}
	
	/**
	 * The list is cleared before the id check, so an id of -1 leaves an empty list under the
	 * previous header.
	 */
	public void loadSeriesByIdColumn(long id) {
		adapter.setThumbsEnabled(true);
		adapter.swapCursor(null);
		if (-1L != id) {
			Cursor cursor = null;
	    	try {
        		String selection = "id = ?";
        		String[] selectionArgs = new String[1];
        		selectionArgs[0] = String.valueOf(id);
        		// The id travels as a bound argument: 42 gives the selection "id = ?" with
        		// arguments {"42"}.
        		cursor = getActivity().getContentResolver().query(IxlaTorMetadataProvider.seriesUri, SERIES_COLUMNS, selection, selectionArgs, null);
        		bindSeries(cursor);
	    	} finally {
    	    	// Closed as soon as bindSeries returns, even when it throws, so bindSeries must
    	    	// copy every value it needs before returning, which it does.
    	    	if (cursor != null) cursor.close();
	    	}
		}
	}
	
	/* 
	 * Looks the series up by appending the id to the series URI as a path
	 * segment instead of selecting on the id column.
	 */
	public void loadSeriesByPath(long id) {
		adapter.setThumbsEnabled(true);
		adapter.swapCursor(null);
		
    	// Same -1 rule as loadSeriesByIdColumn; id 42 queries the series URI with the segment "42"
    	// appended and no selection.
    	if (-1L != id) {
    		Cursor cursor = null;
	    	try {
	    		cursor = getActivity().getContentResolver().query(Uri.withAppendedPath(
	    				IxlaTorMetadataProvider.seriesUri, String.valueOf(id)), SERIES_COLUMNS, null, null, null
	    		);
	    		bindSeries(cursor);
	    	} finally {
	    		if (cursor != null) cursor.close();
	    	}
    	}
	}
	
	/**
	 * Reads only the first row of a cursor that the caller owns and closes. After any header
	 * binding it starts loader 1 when a title is known, and it always requests a refresh for
	 * seriesId, which stays null if no row has been bound yet.
	 */
	private void bindSeries(Cursor c) {
		// When the cursor is empty, no fields change and no header is bound, and no loader is
		// made (onCreateLoader has none without a title), but the refresh below still runs.
		if (c.moveToFirst()) {
			seriesId = c.getString(columnIndexes.get("id"));
			seriesTitle = c.getString(columnIndexes.get("title"));
	    	String keyArtUrl = c.getString(columnIndexes.get("keyart_url"));
	    	String synopsis = c.getString(columnIndexes.get("synopsis"));
	    	String rating = c.getString(columnIndexes.get("rating"));
	    	((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(seriesTitle);
	    	keyArt.setImageResource(DrawableRes.loader_series);
	    	keyArt.setImageURL(keyArtUrl);
			synopsisView.setText(synopsis);
			
			// toggle the synopsis and flip both arrows
			headerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each click reads expanded before flipping it: starting from false, the first
					// click shows the synopsis and turns both arrows up, and the next click hides
					// it and turns them down.
					synopsisView.setVisibility(expanded ? View.GONE : View.VISIBLE);
					leftArrow.setImageResource(expanded ? DrawableRes.downarrow19 : DrawableRes.uparrow19);
					rightArrow.setImageResource(expanded ? DrawableRes.downarrow19 : DrawableRes.uparrow19);
					expanded = !expanded;
				}
			});
			
			// A null or empty rating leaves ratingView showing whatever image it had before.
			if (rating != null && !rating.equals("")) {
				int resId = AppHelper.getRatingDrawable(getActivity(), rating, true);
				ratingView.setImageResource(resId);
			}
		}
			
		// load the chapters
		
		if (seriesTitle != null) getLoaderManager().initLoader(1, null, this);
		
		// refresh the related content
		
    	RefreshIxlaTorMetadata.startSeriesRefresh(getActivity(), seriesId);
	}
	
}
