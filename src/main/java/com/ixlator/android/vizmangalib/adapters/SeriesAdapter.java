/*
 * Lists manga series from the series content URI, each row showing key art with the title as a
 * caption, and indexes the rows by the first letter of their title for fast scrolling. The fixed
 * projection sets the column order, so columnIndexes can map names to positions without asking the
 * cursor. swapCursor gives each new cursor to the AlphabetIndexer before the adapter, and the
 * three SectionIndexer methods forward to it.
 */
package com.ixlator.android.vizmangalib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppResources.DrawableRes;
import com.ixlator.android.vizmangalib.AppResources.IdRes;
import com.ixlator.android.vizmangalib.AppResources.LayoutRes;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;
import com.ixlator.android.vizmangalib.ui.VizRemoteImageView;

import java.util.HashMap;

public class SeriesAdapter extends CursorAdapter implements
		SectionIndexer {
	private static final String TAG = SeriesAdapter.class.getName();

	public static class SeriesViewHolder {
		public VizRemoteImageView cover;
		public TextView title;
	}

	private final static String[] projection = { "_id", "title", "keyart_url" };
	/**
	 * Index of each name in projection: _id 0, title 1, keyart_url 2. These positions hold only
	 * for cursors built with this projection, as createLoader does.
	 */
	private final static HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>(
			projection.length);

	static {
		for (int i = 0; i < projection.length; i++) {
			columnIndexes.put(projection[i], i);
		}
	}

	private boolean showPlaceholder = true;

	private LayoutInflater inflater;
	private AlphabetIndexer indexer;

	public static CursorLoader createLoader(Context context,
			String queryFilter, String[] queryFilterArgs, String sort) {

		return new CursorLoader(context,
				IxlaTorMetadataProvider.seriesUri, projection, queryFilter,
				queryFilterArgs, sort);
	}

	public SeriesAdapter(Context context) {
		super(context, null, 0);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The indexer starts without a cursor and gets one in swapCursor; its 26 sections are A
		// through Z, and AlphabetIndexer expects the cursor sorted by title for its answers to be
		// right.
		indexer = new AlphabetIndexer(null, columnIndexes.get("title"),
				"ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	private void bindSeriesRow(View view, final Context context,
			Cursor cursor) {
		final SeriesViewHolder holder = (SeriesViewHolder) view.getTag();

		String id = cursor.getString(columnIndexes.get("_id"));
		String cover = cursor.getString(columnIndexes.get("keyart_url"));
		final String title = cursor.getString(columnIndexes.get("title"));

		holder.cover.setImageIfChanged(id, cover,
				DrawableRes.loader_series);
		// With the placeholder on, the title serves as a caption only until the cover image has
		// loaded, and then the listener hides it.
		if (showPlaceholder) {
			holder.cover.loadImage(new VizRemoteImageView.ImageLoadListener() {
				@Override
				public void onImageLoaded(View v, String url, Bitmap img) {
					// hide the caption once the image is loaded
					holder.title.setVisibility(View.INVISIBLE);
				}
			});
		}

		holder.title.setText(title);
		// Made visible on every bind because a recycled row may still have a caption that an
		// earlier image load hid.
		holder.title.setVisibility(View.VISIBLE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View cell = inflater.inflate(LayoutRes.series_row, parent,
				false);
		final SeriesViewHolder holder = new SeriesViewHolder();

		// create the adapters view holder
		holder.cover = (VizRemoteImageView) cell
				.findViewById(IdRes.keyart);
		holder.cover.applyWidthRatio(cell, 1.0, !AppConfig.lowMemoryDevice);

		holder.title = (TextView) cell.findViewById(IdRes.seriesTitle);

		cell.setTag(holder);

		return cell;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		bindSeriesRow(view, context, cursor);
	}

	public void setShowPlaceholder(boolean show) {
		this.showPlaceholder = show;
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// Updating the indexer first keeps section lookups on the same cursor the adapter is about
		// to show.
		indexer.setCursor(c);
		return super.swapCursor(c);
	}

	@Override
	public int getPositionForSection(int section) {
		return indexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return indexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		return indexer.getSections();
	}
}
