/*
 * Binds manga rows from cursors built with the MangaIssue projection. Each bind turns the cursor
 * row into a MangaIssue, draws a series header when a series filter is set, updates the thumbnail
 * and text, and hands the price button to PurchaseButtonHelper. Header choices use the base
 * class's lastPosition, lastSeriesTitle and headerCache, so they depend on the order in which rows
 * are bound. Calling reset clears that state.
 */
package com.ixlator.android.vizmangalib.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.ixlator.android.vizmangalib.MangaIssue;
import com.ixlator.android.vizmangalib.R;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;

public class MangaListAdapter extends BaseMangaListAdapter {

	private static final String TAG = MangaListAdapter.class.getSimpleName();

	public MangaListAdapter(Activity activity) {
		super(activity);
	}

	public static CursorLoader createLoader(
			Context context, String filter, String[] filterArgs, String sort) {
		return new CursorLoader(context,
				IxlaTorMetadataProvider.mangaUri,
				MangaIssue.COLUMNS, filter, filterArgs, sort);
	}

	@Override
	protected void bindItem(View view, Context context, Cursor cursor) {

		// A bind counts as forward when its position is past the previous one; the first bind
		// after reset is forward because lastPosition is -1.
		final int currentPosition = cursor.getPosition();
		final boolean isForward = currentPosition > lastPosition;
		lastPosition = currentPosition;

		final MangaRowViewHolder viewHolder = (MangaRowViewHolder) view.getTag();

		final MangaIssue issue = MangaIssue.fromCursor(context, cursor);

		// seriesFilter names a column in MangaIssue.COLUMN_INDEX whose value groups the rows under
		// headers.
		if (seriesFilter != null && !seriesFilter.equals("")) {
			viewHolder.rowLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell_bg));
			String currentSeries = cursor.getString(MangaIssue.COLUMN_INDEX.get(seriesFilter));
			// When scrolling back, the row above is not yet known, so only positions recorded in
			// headerCache on the way down show a header.
			if (currentPosition != 0 && !isForward) {
				if (headerCache.get(currentPosition) == null) {
					viewHolder.header.setVisibility(View.GONE);
				} else {
					lastSeriesTitle = currentSeries;
					viewHolder.header.setText(currentSeries);
					viewHolder.header.setVisibility(View.VISIBLE);
				}
			} else {
				// Example: rows 0 to 2 in series A and row 3 in B; row 0 shows A because the last
				// title is "", rows 1 and 2 hide it, and row 3 shows B and caches it so a later
				// backward scroll finds it.
				if (headerCache.get(currentPosition) == null &&
						currentSeries.equals(lastSeriesTitle)) {
					viewHolder.header.setVisibility(View.GONE);
				} else {
					lastSeriesTitle = currentSeries;
					headerCache.put(currentPosition, currentSeries);
					viewHolder.header.setText(currentSeries);
					viewHolder.header.setVisibility(View.VISIBLE);
				}
			}
		}

		// Remove any registered intent receivers (if this row is being recycled)
		LocalBroadcastManager.getInstance(context)
		.unregisterReceiver(viewHolder.receiver);

		// The issue id must be numeric; otherwise Long.parseLong throws NumberFormatException.
		viewHolder.volumeId = Long.parseLong(issue.getIssueId());

		// The image is replaced only when the issue id differs, with empty_manga as the
		// placeholder; the actual load runs only when thumbnails are enabled.
		viewHolder.thumb.setImageIfChanged(issue.getIssueId(), issue.getThumbUrl(), R.drawable.empty_manga);
		if (thumbsEnabled) {
			viewHolder.thumb.loadImage(null);
		}

		// Chapters read "Series, Chapter N"; volumes add the volume number only when show_volume
		// is set.
		if (issue.isChapter()) {
			viewHolder.seriesTitle.setText(issue.getSeriesTitle() + ", Chapter " + issue.getChapter());
		} else {
			if (issue.isShowVolume()) {
				viewHolder.seriesTitle.setText(issue.getSeriesTitle() + " " + issue.getVolume());
			} else {
				viewHolder.seriesTitle.setText(issue.getSeriesTitle());
			}
		}
		viewHolder.volumeTitle.setText(issue.getTitle());
		viewHolder.description.setText(issue.getStatusMessage());

		// For a pending download this may register the row's receiver again; the unregister above
		// removes it on the row's next bind.
		PurchaseButtonHelper.bind(viewHolder.priceButton, activity, viewHolder.receiver, issue);
	}
}
