/*
 * Binds rows of a subscription manga query to grid cells that show a cover, a title and a purchase
 * button. createLoader builds the CursorLoader whose rows feed bindView. newView inflates a cell
 * and caches its views and a download progress receiver in a MyMangaViewHolder stored as the
 * view's tag, which bindMangaCell reuses each time the cell is recycled. Cells for the issue id
 * "-1" show an empty placeholder, and the others open the detail screen when the cover is tapped.
 */
package com.ixlator.android.vizmangalib.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.AppResources.DrawableRes;
import com.ixlator.android.vizmangalib.AppResources.IdRes;
import com.ixlator.android.vizmangalib.AppResources.IntegerRes;
import com.ixlator.android.vizmangalib.AppResources.LayoutRes;
import com.ixlator.android.vizmangalib.MangaIssue;
import com.ixlator.android.vizmangalib.activities.SubscriptionMangaDetailActivity;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;
import com.ixlator.android.vizmangalib.ui.VizRemoteImageView;

/**
 * Cursor adapter that binds manga issues to the cells of the user's manga grid
 *
 */
public class MyMangaAdapter extends CursorAdapter {
    private final static String TAG = MyMangaAdapter.class
            .getSimpleName();

    /**
     * When true, bindMangaCell starts loading the cover image on every bind.
     */
    private boolean showPlaceholder = true;
    private LayoutInflater inflater = null;
    private boolean online = false;
    private Activity activity;

    public static class MyMangaViewHolder {
        public VizRemoteImageView cover;
        TextView title;
        Button button;
        /**
         * Made once per cell for its button; each bind unregisters it before
         * PurchaseButtonHelper.bind receives it for the new issue.
         */
        DownloadProgressReceiver progressReceiver;
    }

    public MyMangaAdapter(Activity activity) {
        // Starts with no cursor; rows appear once a cursor is swapped in, such as one from the
        // loader built by createLoader.
        super(activity, null, 0);
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
    }

    public static CursorLoader createLoader(Context context, String queryFilter,
                                                   String[] queryFilterArgs, String sort) {
        // Projects MangaIssue.SHORT_COLUMNS, the columns that MangaIssue.fromShortCursor reads
        // back in bindMangaCell.
        return new CursorLoader(
                context, IxlaTorMetadataProvider.subscriptionMangaUri,
                MangaIssue.SHORT_COLUMNS, queryFilter,
                queryFilterArgs, sort);
    }

    private void bindMangaCell(final Context context, View view,
                                          Cursor cursor) {
        MyMangaViewHolder holder = (MyMangaViewHolder) view.getTag();

        // convert the shallow cursor to a manga issue pojo
        final MangaIssue issue = MangaIssue.fromShortCursor(context, cursor);

        // Issues that are not subscriptions get a single space as their title rather than an empty
        // string.
        if (issue.isSubscription())
            holder.title.setText(issue.getTitle());
        else
            holder.title.setText(" ");

        // A recycled cell may still be registered for the issue it showed before; unregistering
        // first stops those updates from reaching this button.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(
                holder.progressReceiver);

        // put a placeholder when there's no issue to display
        if (issue.getIssueId().equals("-1")) {
            holder.cover.setImageIfChanged(issue.getIssueId(), null,
                    DrawableRes.empty_manga);
            holder.button.setVisibility(View.INVISIBLE);
            // Taps on placeholder cells are ignored because the cover is made non-clickable.
            holder.cover.setClickable(false);
        } else {
            // set the cover image from the thumbnail url
            holder.cover.setImageIfChanged(issue.getIssueId(),
                    issue.getThumbUrl(), DrawableRes.empty_manga);
            // loadImage(null) starts the load with no completion listener.
            if (showPlaceholder) {
                holder.cover.loadImage(null);
            }

            holder.button.setVisibility(View.VISIBLE);

            PurchaseButtonHelper.bind(holder.button,
                    activity, holder.progressReceiver, issue);

            holder.cover.setClickable(true);
            // The listener captures this binding's issue and each bind sets a new one, so a
            // recycled cell opens the issue it now shows.
            holder.cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mangaIntent = new Intent(v.getContext(),
                            SubscriptionMangaDetailActivity.class);
                    // The id is sent as a long, so Long.parseLong throws NumberFormatException for
                    // any issue id that isn't numeric.
                    mangaIntent.putExtra("MANGA_ID",
                            Long.parseLong(issue.getIssueId()));
                    context.startActivity(mangaIntent);
                }
            });
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View cell = inflater.inflate(LayoutRes.my_manga_cell_view,
                parent, false);
        MyMangaViewHolder holder = new MyMangaViewHolder();

        holder.cover = (VizRemoteImageView) cell
                .findViewById(IdRes.my_manga_image);

        double widthRatio = 0.3;
        // Two-column grids use a width ratio of 0.4, and any other column count uses 0.3.
        if (context.getResources().getInteger(IntegerRes.sjGridViewNumCols) == 2) {
            // use a larger ratio for two columns
            widthRatio = 0.4;
        }
        holder.cover.applyWidthRatio(cell, widthRatio, !AppConfig.lowMemoryDevice);
        holder.cover.setTopPadding(1.55);

        holder.title = (TextView) cell
                .findViewById(IdRes.my_manga_title);
        holder.button = (Button) cell
                .findViewById(IdRes.my_manga_button);
        holder.progressReceiver = new DownloadProgressReceiver(
                holder.button);

        cell.setTag(holder);
        return cell;
    }

    public void setOnlineMode(Context context, boolean mode) {
        // Outside admin builds the call has no effect.
        if (AppHelper.isAdminBuild(context))
            this.online = mode;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindMangaCell(context, view, cursor);
    }

    public void setShowPlaceholder(boolean show) {
        this.showPlaceholder = show;
    }
}
