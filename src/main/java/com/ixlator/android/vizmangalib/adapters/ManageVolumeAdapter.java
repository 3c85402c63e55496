/*
 * Lists manga volumes and chapters for management, using the same fixed-projection approach as the
 * downloaded list but against the main manga URI. createLoader fixes the columns, COLUMN_INDEX
 * turns column names into positions, and bindVolumeView formats each row. The row label reads as a
 * chapter or a volume depending on is_chapter and is hidden unless show_volume is 1. newView also
 * records the screen width once, on its first call.
 */
package com.ixlator.android.vizmangalib.adapters;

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

public class ManageVolumeAdapter extends CursorAdapter {

	private static final String TAG = ManageVolumeAdapter.class.getName();

	/**
	 * Stays -1 until the first newView reads the display width.
	 */
	private int screenWidth = -1;

	/**
	 * The order here defines COLUMN_INDEX; "_id" is needed by CursorAdapter.
	 */
	private static final String[] COLUMNS = { "_id", 
		"id", 
		"series_title",
		"title",
		"volume", 
		"is_chapter", 
		"chapter",
		"show_volume",
		"purchased", 
		"downloaded", 
		"volume_size" };
	
	private static final HashMap<String, Integer> COLUMN_INDEX;

	static {
		COLUMN_INDEX = new HashMap<String, Integer>(COLUMNS.length);
		for (int i = 0; i < COLUMNS.length; i++) {
			COLUMN_INDEX.put(COLUMNS[i], Integer.valueOf(i));
		}
	}

	private LayoutInflater layoutInflater;

	public ManageVolumeAdapter(Context context) {
		super(context, null, 0);

		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public static class ManageVolumeViewHolder {
		TextView seriesTitle;
		TextView volumeNumber;
		TextView volumeSize;
		public Integer volumeId;
	}
	
	public static CursorLoader createLoader(
			Context context, String filter, String[] filterArgs, String sort) {
		return new CursorLoader(context,
				IxlaTorMetadataProvider.mangaUri, COLUMNS, filter,
				filterArgs, sort);
	}

	private void bindVolumeView(View view, Context context, Cursor cursor) {
		final ManageVolumeViewHolder viewHolder = (ManageVolumeViewHolder) view.getTag();
		
		String seriesTitle = cursor.getString(COLUMN_INDEX.get("series_title"));
		
		String name;
		// Only the value 1 marks a chapter; every other value takes the volume branch.
		final boolean isChapter = cursor.getInt(COLUMN_INDEX.get("is_chapter")) == 1;
		if (isChapter) {
			String chapter = cursor.getString(COLUMN_INDEX.get("chapter"));
			// The chapter value is put into the chapter_x string resource, for example chapter
			// "12" fills its placeholder with 12.
			name = context.getString(R.string.chapter_x, chapter);
		} else {
			String volume = cursor.getString(COLUMN_INDEX.get("volume"));
			name = context.getString(R.string.volume_x, volume);
		}
		
		// The label is shown only when show_volume is exactly 1.
		final boolean showVolume = cursor.getInt(COLUMN_INDEX.get("show_volume")) == 1;
		
		final int volumeSizeInBytes = cursor.getInt(COLUMN_INDEX.get("volume_size"));
		// Example: 3,670,016 bytes divided by 1,048,576 gives "3.5MB".
		String volumeSize = String.format("%.1f", ((float)volumeSizeInBytes) / (1024*1024)) + "MB";
		
		viewHolder.seriesTitle.setText(seriesTitle);
		viewHolder.seriesTitle.setVisibility(View.VISIBLE);
		
		if (showVolume) {
			viewHolder.volumeNumber.setText(name);
			viewHolder.volumeNumber.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE so the hidden label takes no space; both branches set
			// visibility because rows are recycled.
			viewHolder.volumeNumber.setVisibility(View.GONE);
		}
		
		viewHolder.volumeSize.setText(volumeSize);
		viewHolder.volumeSize.setVisibility(View.VISIBLE);
		
		viewHolder.volumeId = cursor.getInt(COLUMN_INDEX.get("id"));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = layoutInflater.inflate(R.layout.manage_manga_row, parent, false);

		final ManageVolumeViewHolder viewHolder = new ManageVolumeViewHolder();
		viewHolder.seriesTitle = (TextView) view.findViewById(R.id.seriesTitle);
		viewHolder.volumeNumber = (TextView) view.findViewById(R.id.volumeNumber);
		viewHolder.volumeSize = (TextView) view.findViewById(R.id.volumeSize);
		view.setTag(viewHolder);
		
		// Read once on the first inflated row; later rows skip it.
		if (screenWidth < 0) {
			screenWidth = view.getResources().getDisplayMetrics().widthPixels;
		}

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		bindVolumeView(view, context, cursor);
	}


}
