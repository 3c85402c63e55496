/*
 * Supplies the shared row setup and series-header state for cursor-backed manga lists. newView
 * inflates one row, caches its child views in a holder stored as the view's tag, and gives each
 * row its own progress receiver tied to its price button; bindView passes every bind to the
 * subclass's bindItem. The last bound position, last series title and header cache live here so
 * subclasses can decide row by row whether to draw a series header, and reset clears them.
 * getCount can cap how many rows the list reports.
 */
package com.ixlator.android.vizmangalib.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.R;
import com.ixlator.android.vizmangalib.ui.VizRemoteImageView;

public abstract class BaseMangaListAdapter extends CursorAdapter {

	private static final String TAG = BaseMangaListAdapter.class.getSimpleName();
	
	/**
	 * Cached in each row's tag so binding avoids repeated view lookups; the receiver belongs to
	 * the row and is reused when the row is recycled.
	 */
	public static class MangaRowViewHolder {
		
		public VizRemoteImageView thumb;	
		TextView seriesTitle;
		TextView volumeTitle;
		TextView description;
		TextView header;
		Button priceButton;
		DownloadProgressReceiver receiver;
		FrameLayout rowLayout;
		public Long volumeId;
	}
	
	protected LayoutInflater layoutInflater;
	protected boolean thumbsEnabled = true;
	protected Activity activity;
	
	/**
	 * A value of -1 means no cap (see getCount).
	 */
	protected int maxCount = -1;
	protected boolean grouped = false;
	
	protected String seriesFilter = null;
	/**
	 * Together with lastPosition, records the previous bind so a subclass can tell scroll
	 * direction and whether the series changed; reset puts them back to "" and -1, so the next
	 * bind counts as moving forward.
	 */
	protected String lastSeriesTitle = "";
	protected int lastPosition = -1;
	
	/**
	 * Maps a row position to the series title whose header was shown at that position.
	 */
	protected SparseArray<String> headerCache = new SparseArray<String>();
	
	public BaseMangaListAdapter(Activity activity) {
		// Starts with no cursor and flags 0, so the adapter reports zero rows until a cursor is
		// supplied.
		super(activity, null, 0);
		this.layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = layoutInflater.inflate(R.layout.manga_row, parent, false);
		
		final MangaRowViewHolder viewHolder = new MangaRowViewHolder();
		
		viewHolder.rowLayout = (FrameLayout) view.findViewById(R.id.mangaRow);
		viewHolder.header = (TextView) view.findViewById(R.id.seriesHeader);
		viewHolder.thumb = (VizRemoteImageView) view.findViewById(R.id.thumb);
		// Thumbnail width is a quarter of the row's width; the last argument is false on
		// low-memory devices.
		viewHolder.thumb.applyWidthRatio(view, 0.25, !AppConfig.lowMemoryDevice);
		
		viewHolder.seriesTitle = (TextView) view.findViewById(R.id.seriesTitle);
		viewHolder.volumeTitle = (TextView) view.findViewById(R.id.volumeTitle);
		viewHolder.description = (TextView) view.findViewById(R.id.desc);
		
		viewHolder.priceButton = (Button) view.findViewById(R.id.priceButton);
		
		viewHolder.receiver = new DownloadProgressReceiver(viewHolder.priceButton);
		// Taken from the row that created the view; binding overwrites it for recycled rows.
		viewHolder.volumeId = cursor.getLong(cursor.getColumnIndex("id"));
		view.setTag(viewHolder);
		
		return view;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	/**
	 * On non-admin builds the call is ignored and grouped keeps its current value, false by
	 * default.
	 */
	public void setGrouped(Context context, boolean grouped) {
		// Grouping is only applied on admin builds
		if (AppHelper.isAdminBuild(context)) {
			this.grouped = grouped;
		}
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		bindItem(view, context, cursor);
	}

	public void setSeriesFilter(String seriesFilter) {
		this.seriesFilter = seriesFilter;
		// Header decisions depend on the watched series column, so the cached header state is
		// discarded.
		reset();
	}

	protected abstract void bindItem(View view, Context context, Cursor cursor);
	
	public void setThumbsEnabled(boolean thumbsEnabled) {
		this.thumbsEnabled = thumbsEnabled;
	}
	
	public void reset() {
		lastSeriesTitle = "";
		lastPosition = -1;
		headerCache.clear();
	}
	
	@Override
	public int getCount() {
		// Cap the number of items returned when a maximum is set
		final int count = super.getCount();
		// Example: 30 rows with maxCount 10 gives 10, 5 rows gives 5, maxCount -1 gives 30;
		// maxCount 0 hides every row.
		if (-1 == maxCount || count <= maxCount) {
			return count;
		} else {
			return maxCount;
		}
	}
}
