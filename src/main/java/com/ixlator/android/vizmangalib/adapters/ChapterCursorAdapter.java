/*
 * Binds each row of the subscription list from a cursor of short manga columns into a
 * MangaRowViewHolder, and builds the CursorLoader that supplies that cursor. When a series filter
 * is set, a row can carry a series header. Whether the header shows depends on the scroll
 * direction, the last title shown and a cache keyed by position, so the headers depend on the
 * order in which rows are bound.
 */
package com.ixlator.android.vizmangalib.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.MangaIssue;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;

public class ChapterCursorAdapter extends BaseMangaListAdapter{

    private static final String TAG = ChapterCursorAdapter.class.getSimpleName();

    public ChapterCursorAdapter(Activity context) {
        super(context);
    }

    /**
     * The loader queries the subscription URI with the short column set, which is the layout that
     * fromShortCursor and SHORT_COLUMN_INDEX read in bindItem, so the two must change together.
     */
    public static CursorLoader newCursorLoader(Context context, String selection, String[] selectionArgs, String sortOrder) {
        return new CursorLoader(context, IxlaTorMetadataProvider.subscriptionMangaUri,
                MangaIssue.SHORT_COLUMNS, selection, selectionArgs, sortOrder);
    }

    @Override
    protected void bindItem(View view, Context context, Cursor cursor) {
        int pos = cursor.getPosition();
        boolean isForward = pos > lastPosition; // true when the cursor moved forward
        lastPosition = pos;

        // Extract the current volume from the cursor
        MangaRowViewHolder holder = (MangaRowViewHolder)view.getTag();
        final MangaIssue manga = MangaIssue.fromShortCursor(context, cursor);

        //We do seriesFilter check here to decide if we
        //should draw the series headers & backgrounds
        if ( seriesFilter != null && !seriesFilter.equals("") ) {

            holder.rowLayout.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableRes.cell_bg));

            // The filter value is a key into the short column index, so it must name a short
            // column; that column's value for this row becomes the header text.
            String seriesTitle = cursor.getString( MangaIssue.SHORT_COLUMN_INDEX.get(seriesFilter) );

            // When scrolling back, only the cache decides: for titles A, A, B bound forward,
            // positions 0 and 2 are cached and shown and 1 is hidden, and scrolling back gives the
            // same result. Position 0 always takes the forward branch.
            if (pos != 0 && !isForward) {

                if (headerCache.get(pos) == null) {
                    holder.header.setVisibility(View.GONE);
                } else {
                    lastSeriesTitle = seriesTitle;
                    holder.header.setText(seriesTitle);
                    holder.header.setVisibility(View.VISIBLE);
                }

            } else {

                // Going forward, a header is shown and cached when the title differs from the
                // previous row's title, or when the position already holds a cached header.
                if (headerCache.get(pos) == null && seriesTitle.equals(lastSeriesTitle)) {
                    //if this item has been cached and was repeated, don't show a label
                    holder.header.setVisibility(View.GONE);
                } else {
                    lastSeriesTitle = seriesTitle;
                    // remember the header for this position
                    headerCache.put(pos, seriesTitle);
                    holder.header.setText(seriesTitle);
                    holder.header.setVisibility(View.VISIBLE);
                }
            }

        }

        // Clear out the button receiver
        LocalBroadcastManager.getInstance(context).unregisterReceiver(holder.receiver);

        // No matter what, set the volume ID
        holder.volumeId = Long.parseLong(manga.getIssueId());
        // thumbsEnabled decides whether the cover is fetched now or left for a later loadImage
        // call.
        holder.thumb.setImageIfChanged(manga.getIssueId(), manga.getThumbUrl(), AppResources.DrawableRes.empty_manga);
        if(thumbsEnabled) {
            holder.thumb.loadImage(null);
        }
        // Display the titles and status
        holder.seriesTitle.setText(manga.getSeriesTitle());
        holder.volumeTitle.setText(manga.getTitle());
        holder.description.setText(manga.getStatusMessage());

        PurchaseButtonHelper.bind(holder.priceButton, this.activity, holder.receiver, manga);

        // Visibility is set after PurchaseButtonHelper.bind, so canDownload has the final say on
        // whether the button shows.
        holder.priceButton.setVisibility(manga.canDownload() ? View.VISIBLE : View.GONE);

    }

}
