/*
 * Shows a vertical list of store sections, one row per position, and each row holds a horizontal
 * RecyclerView of manga cells. setSeriesList maps positions to StoreSection entries. A
 * MangaCellAdapter is created lazily for each position and keeps that row's cursor, chapter mode
 * and limit even when row views are recycled. Callers feed cursors by position through
 * setRowCursor after the sections are set, because getRowAdapter reads the section for that
 * position. Row heights come from static sizes that the constructor computes from the screen width
 * and a column-count resource.
 */
package com.ixlator.android.vizmangalib.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.activities.SeriesViewActivity;
import com.ixlator.android.vizmangalib.fragments.StoreSectionsFragment.StoreSection;

import java.util.HashMap;
import java.util.Map;

/**
 * The horizontal scroller that has a number of series, each with their own
 * list of manga.  There can be one row per position.
 */
public class HorizontalScrollerAdapter extends ArrayAdapter<String> {
	private static final String TAG = HorizontalScrollerAdapter.class.getSimpleName();
	/**
	 * Static, so every instance shares the value from the most recently constructed adapter.
	 */
	private static int cellHeight;
	private static int expandedHeight;

	private Context 			context;
	/**
	 * Keyed by row position. Entries survive setSeriesList, which only empties their cursors.
	 */
	private Map<Integer, MangaCellAdapter> 			rowAdapters;
	private Map<Integer, StoreSection> seriesByPosition;

	public HorizontalScrollerAdapter(Context context, String[] seriesTitles) {
		super(context, AppResources.LayoutRes.store_horizontal_scroller, seriesTitles);

		this.context = context;
		this.seriesByPosition = new HashMap<Integer, StoreSection>();

		// Create the adapter manually so that we can use cursors later
		// or return defaults if no cursor is yet bound
		this.rowAdapters = new HashMap<Integer, MangaCellAdapter>();

		// find out how many columns we are dealing with
		TypedValue tv = new TypedValue();
		context.getResources().getValue(AppResources.DimenRes.storeScrollerNumCols, tv, true);
		double numCols = tv.getFloat();

		// calculate the cell size based on screen width and numCols
		DisplayMetrics metrics = new DisplayMetrics();
		// The context must be an Activity; otherwise this cast and the ones passed to dpToPx throw
		// ClassCastException.
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		// For a 1080-pixel-wide screen and 3 columns this gives 1080 / 3 * 1.4415 = 518 pixels
		// after truncation. The cell height adds 52 dp to that, and the expanded height adds a
		// further 57 dp.
		int cellWidth = (int)(metrics.widthPixels / numCols * 1.4415000000000002);
		cellHeight = AppHelper.dpToPx((Activity)context,52) + cellWidth;
		expandedHeight = cellHeight + AppHelper.dpToPx((Activity)context,57);
	}

	/**
	 * When a row view is recycled, it takes the adapter of its new position, so each position
	 * keeps its own cursor, chapter mode and limit.
	 */
	private void attachRowAdapter(RecyclerView row, int position) {
		MangaCellAdapter adapter = getRowAdapter(position, true);
		// Calling setAdapter again resets the RecyclerView's views, so the adapter is swapped only
		// when this row view now shows a different position.
		if (adapter != row.getAdapter()) {
			row.setAdapter(adapter);
		}
	}

	private void bindMoreButton(Button b, final int seriesId) {
		b.setVisibility(View.VISIBLE);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent createIntent = new Intent(v.getContext(), SeriesViewActivity.class);
				// The section's offset is passed as the series ID, widened to long for the extra.
				createIntent.putExtra("SERIES_ID", (long)seriesId);
				HorizontalScrollerAdapter.this.context.startActivity(createIntent);
			}
		});
	}

	private MangaCellAdapter getRowAdapter(int position, boolean clear) {
		MangaCellAdapter retVal = this.rowAdapters.get(position);

		// With clear false, a missing adapter stays null, which lets setRowLimit skip positions
		// that have no row adapter yet.
		if (null == retVal && clear) {
			retVal = new MangaCellAdapter((Activity) context);
			this.rowAdapters.put(position, retVal);
		}

		if (null != retVal) {
			// The position must have a section in seriesByPosition, because its chapter flag and
			// limit are applied again on every lookup.
			StoreSection section = this.seriesByPosition.get(position);
			retVal.setChapterMode(section.isChapter());
			retVal.setSelectedPosition(section.getLimit());
		}

		return retVal;
	}

	public Map<Integer, StoreSection> getSeriesMap() {
		return this.seriesByPosition;
	}

	public void setRowLimit(int position, int limit) {
		MangaCellAdapter adapter = this.getRowAdapter(position, false);
		if (null != adapter) {
			adapter.setSelectedPosition(limit);
		}
	}

	public void setRowCursor(int position, Cursor cursor) {
		this.getRowAdapter(position, true).swapCursor(cursor);
	}

	public void setRowClearImages(int position, boolean clear) {
		this.getRowAdapter(position, true).setClearImages(clear);
	}

	public void setAllClearImages(boolean clear) {
		for (MangaCellAdapter adapter : rowAdapters.values()) {
			adapter.setClearImages(clear);
		}
	}

	public void setSeriesList(StoreSection[] seriesList) {
		// Old cursors are released before the mapping is replaced. Limits reach only adapters that
		// already exist; new adapters take theirs from the section on their first lookup.
		this.clearRowCursors();
		this.seriesByPosition.clear();

		int position = 0;
		for (StoreSection section : seriesList) {
			this.seriesByPosition.put(position, section);
			this.setRowLimit(position, section.getLimit());
			++position;
		}

		this.notifyDataSetChanged();
	}

	public void clearRowCursors() {
		for (MangaCellAdapter adapter : this.rowAdapters.values()) {
			adapter.swapCursor(null);
		}
	}

	@Override
	public View getView(final int position, View container, ViewGroup parent) {

		final StoreSection section = this.seriesByPosition.get(position);

		boolean firstLoad = false;
		// A fresh view gets its layout manager and scroll listener once here; recycled containers
		// already have them.
		if (container == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			container = inflater.inflate(AppResources.LayoutRes.store_horizontal_scroller, null);
			firstLoad = true;
		}

		// Set the title
		TextView titleView = (TextView)container.findViewById(AppResources.IdRes.store_manga_title);
		titleView.setText(section.getTitle());

		int moreSeriesId = section.getOffset();
		Button moreButton = (Button)container.findViewById(AppResources.IdRes.store_more_button);
		if (moreSeriesId > 0) {
			bindMoreButton(moreButton, moreSeriesId);
		} else {
			moreButton.setVisibility(View.GONE);
		}

		// Bind the listview (or whatever it is)
		RecyclerView rowView = (RecyclerView)container.findViewById(AppResources.IdRes.store_manga_list);
		// Adjust the size to match the cursor adapter
		ViewGroup.LayoutParams params = rowView.getLayoutParams();
		// Chapter rows use the taller expanded height and other rows use the plain cell height.
		if (this.seriesByPosition.get(position).isChapter()) {
			params.height = expandedHeight;
		} else {
			params.height = cellHeight;
		}
		rowView.setLayoutParams(params);

		if (firstLoad) {
			rowView.setHasFixedSize(true);
			// use a linear layout manager
			LinearLayoutManager layoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);
			rowView.setLayoutManager(layoutManager);

			// The listener acts on the adapter the row holds now, which follows the row's position.
			rowView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					((MangaCellAdapter) recyclerView.getAdapter()).setClearImages(false);
					if (newState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						LinearLayoutManager manager = (LinearLayoutManager)recyclerView.getLayoutManager();
						int first = manager.findFirstVisibleItemPosition();
						int last = manager.findLastVisibleItemPosition();
						while (first <= last) {
							// findViewHolderForAdapterPosition returns null for a position that
							// has no laid-out holder, hence the check.
							MangaCellAdapter.MangaViewHolder cell = (MangaCellAdapter.MangaViewHolder)recyclerView.findViewHolderForAdapterPosition(first);
							if (null != cell) {
								cell.image.loadImage(null);
							}
							++first;
						}
					}
				}
			});
		}
		this.attachRowAdapter(rowView, position);
		// The section keeps a reference to the row view that currently shows it.
		this.seriesByPosition.get(position).setRecyclerView(rowView);

		return container;
	}
}
