/*
 * Lists downloaded subscription volumes. createLoader queries the subscription manga URI with the
 * fixed COLUMNS projection, and bindView fills a recycled row with series title, title and size in
 * megabytes. Because the projection is fixed, COLUMN_INDEX maps each column name to its array
 * position, so binding reads columns by position without looking them up in the cursor. A cursor
 * built with any other projection would be read at the wrong positions.
 */
package com.ixlator.android.vizmangalib.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.R;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;

import java.util.HashMap;

public class DownloadedVolumeAdapter extends CursorAdapter {

	private static final String TAG = DownloadedVolumeAdapter.class.getName();
	
	/**
	 * The order here defines COLUMN_INDEX; "_id" is included because CursorAdapter needs a column
	 * with that name.
	 */
	private static final String[] COLUMNS = { "_id", 
		"id", 
		"title",
		"downloaded",
		"issue_date",
		"series_title",
		"volume_size" };
	
	/**
	 * Built once in the static block; looking up a name not in COLUMNS returns null, and unboxing
	 * it for a cursor read throws NullPointerException.
	 */
	private static final HashMap<String, Integer> COLUMN_INDEX;

	static {
		COLUMN_INDEX = new HashMap<String, Integer>(COLUMNS.length);
		for (int i = 0; i < COLUMNS.length; i++) {
			COLUMN_INDEX.put(COLUMNS[i], Integer.valueOf(i));
		}
	}

	private LayoutInflater layoutInflater;
	
	public DownloadedVolumeAdapter(Activity activity) {
		super(activity, null, 0);
		this.layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public static class DownloadedVolumeViewHolder {
		TextView seriesTitle;
		TextView title;
		TextView volumeSize;
		public Integer volumeId;
	}
	
	/**
	 * filter, filterArgs and sort go straight through as the selection, selection arguments and
	 * sort order.
	 */
	public static CursorLoader createLoader(
			Context context, String filter, String[] filterArgs, String sort) {
		return new CursorLoader(context,
				IxlaTorMetadataProvider.subscriptionMangaUri, COLUMNS, filter,
				filterArgs, sort);
	}

	private void bindVolumeView(Context context, View view, Cursor cursor) {
		final DownloadedVolumeViewHolder viewHolder = (DownloadedVolumeViewHolder) view.getTag();
		
		String seriesTitle = cursor.getString(COLUMN_INDEX.get("series_title"));
		
		final String title = cursor.getString(COLUMN_INDEX.get("title"));
		
		final int volumeSizeInBytes = cursor.getInt(COLUMN_INDEX.get("volume_size"));
		
		// Bytes divided by 1024*1024 with one decimal, for example 5,242,880 gives "5.0MB";
		// String.format uses the default locale, so the separator may be a comma.
		final String volumeSize = String.format("%.1f", ((float)volumeSizeInBytes) / (1024*1024)) + "MB";
		
		viewHolder.seriesTitle.setText(seriesTitle);
		// Visibility is set on every bind because a recycled row keeps whatever state it had
		// before.
		viewHolder.seriesTitle.setVisibility(View.VISIBLE);
		
		viewHolder.title.setText(title);
		viewHolder.title.setVisibility(View.VISIBLE);
		
		viewHolder.volumeSize.setText(volumeSize);
		viewHolder.volumeSize.setVisibility(View.VISIBLE);
		
		// Exposed through the public field so code holding the row view can find which volume it
		// shows.
		viewHolder.volumeId = cursor.getInt(COLUMN_INDEX.get("id"));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = layoutInflater.inflate(R.layout.manage_manga_row, parent, false);

		final DownloadedVolumeViewHolder viewHolder = new DownloadedVolumeViewHolder();
		viewHolder.seriesTitle = (TextView) view.findViewById(R.id.seriesTitle);
		viewHolder.title = (TextView) view.findViewById(R.id.volumeNumber);
		viewHolder.volumeSize = (TextView) view.findViewById(R.id.volumeSize);
		// bindVolumeView casts the tag back to this holder, so only views made here may be bound.
		view.setTag(viewHolder);
		
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		bindVolumeView(context, view, cursor);
	}

}
