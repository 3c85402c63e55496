/*
 * Lists series in a ListView fed by SeriesAdapter, whose cursor comes from loader 1, started at
 * the end of onCreateView. Each new cursor turns the adapter's placeholder mode on, and any change
 * of scroll state turns it off. When scrolling stops, the visible rows load their cover images,
 * and each row's title is hidden once its image arrives. Tapping a row opens the series by row id,
 * either in a SeriesViewFragment in the layout or in a new SeriesViewActivity.
 */
package com.ixlator.android.vizmangalib.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.activities.SeriesViewActivity;
import com.ixlator.android.vizmangalib.adapters.SeriesAdapter;
import com.ixlator.android.vizmangalib.ui.VizRemoteImageView;

public class SeriesListFragment extends Fragment implements LoaderManager.LoaderCallbacks {
	private static final String TAG = SeriesListFragment.class.getName();
	private ListView listView;
	private SeriesAdapter adapter;
	private View rootView;

	public void showCursor(final Loader<Cursor> loader, final Cursor cursor) {
		adapter.setShowPlaceholder(true);
		adapter.swapCursor(cursor);
	}

	@Override              
	public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle bundle) {
		// Keeps every series not rated 'm', and keeps an 'm' series only if some manga row points
		// at its id. A series with a NULL rating also depends on the EXISTS test, since NULL !=
		// 'm' is not true. The query must expose the tables under the names manga and series.
		final String selection = "rating != 'm' OR EXISTS (SELECT 1 FROM " + "manga" + " WHERE " +
				"manga" + "." + "manga_series_common_id" + " = " + "series" + "." + "id" + ")";
		// Titles sort without regard to case.
		final String defaultSortOrder = "title" + " COLLATE NOCASE";
		return SeriesAdapter.createLoader(getActivity(), selection, null, defaultSortOrder);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(AppResources.LayoutRes.series_list, container, false);
		listView = (ListView) rootView.findViewById(AppResources.IdRes.series_listview);
		adapter = new SeriesAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView list, int scrollState) {
				adapter.setShowPlaceholder(false);
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Child indexes start at the first visible view, so visible header views are
					// skipped. With 2 headers and position 0 first, children 0 and 1 are skipped;
					// with position 1 first, only child 0 is skipped.
					int firstToHide = 0;
					int headerCount = listView.getHeaderViewsCount();
					if (listView.getFirstVisiblePosition() < headerCount) firstToHide = headerCount - listView.getFirstVisiblePosition();
					int lastToHide = listView.getChildCount();
					for(int child = firstToHide; child < lastToHide; child++) {
						View c = listView.getChildAt(child);
						if (c != null) {
							SeriesAdapter.SeriesViewHolder h = (SeriesAdapter.SeriesViewHolder) c.getTag();
							final TextView title = h.title;
							if (h != null) {
								h.cover.loadImage(new VizRemoteImageView.ImageLoadListener() {
									@Override
									public void onImageLoaded(View view, String set, Bitmap bm) {
										// The title text is hidden only after a cover has loaded
										// for that row.
										title.setVisibility(View.INVISIBLE);
									}				
								});
							}								
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final SeriesViewFragment frag = (SeriesViewFragment) SeriesListFragment.this.getFragmentManager().findFragmentById(AppResources.IdRes.series_view_fragment);
				if (frag != null && frag.isInLayout()){
					// Passes the adapter's item id, which the other screen receives as
					// SERIES_ROW_ID rather than the SERIES_ID used for the series id column.
					frag.loadSeriesByPath(id);
				} else {
					Intent intent = new Intent(view.getContext(), SeriesViewActivity.class);
					intent.putExtra("SERIES_ROW_ID", id);	
					SeriesListFragment.this.startActivity(intent);
				}							
			}
		});
		// The loader is started after the adapter exists, since onLoadFinished swaps its cursor
		// into the adapter.
		getLoaderManager().initLoader(1, null, this);
		return rootView;                                                                                    
	}

	@Override
	public void onLoadFinished(final Loader loader, final Object data) {
		showCursor(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(final Loader loader) {
		// Dropping the cursor on reset keeps the adapter from reading a cursor the loader is
		// releasing.
		adapter.setShowPlaceholder(true);
		adapter.swapCursor(null);
	}

}
