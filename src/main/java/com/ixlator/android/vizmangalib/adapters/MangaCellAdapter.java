/*
 * Binds manga issues from a cursor into fixed-width cells of a horizontal RecyclerView. Cells are
 * either plain cover cells or, in chapter mode, chapter cells with a number, a label and a release
 * countdown. The constructor sizes cells from the screen width and a column-count resource into
 * static fields that createHolder uses, so the latest instance's sizes apply to all instances.
 * Each bound cell wires its purchase button and a cover click that opens the issue's detail
 * screen. clearImages governs whether a cover is fetched at bind time, and
 * HorizontalScrollerAdapter switches it off once the row scrolls.
 */
package com.ixlator.android.vizmangalib.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.MangaIssue;
import com.ixlator.android.vizmangalib.activities.MangaDetailActivity;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;
import com.ixlator.android.vizmangalib.ui.VizRemoteImageView;

public class MangaCellAdapter extends CursorRecyclerAdapter {
    private static final String TAG = MangaCellAdapter.class.getSimpleName();

    // 88888888888888888888888 Static properties 888888888888888888888888
    public static int cellWidth;
    /**
     * cellWidth times one less than the column count; for 3 columns on a 1080-pixel screen this is
     * 360 * 2 = 720.
     */
    public static int cellSpacing;
    private static double imageScale;

    // 88888888888888888888888 Instance properties 88888888888888888888888
    private LayoutInflater inflater;
    /**
     * While true, every bind calls loadImage at once. It starts true so that a row's first cells
     * load without any scroll.
     */
    private boolean clearImages = true;
    /**
     * Applies to every position, so the adapter shows either all plain cells or all chapter cells.
     */
    private boolean chapterMode = false;


    public static class MangaViewHolder extends RecyclerView.ViewHolder {
        protected VizRemoteImageView image;
        protected Button button;
        protected DownloadProgressReceiver progressReceiver;

        public MangaViewHolder(View view) {
            super(view);
            image = (VizRemoteImageView) view.findViewById(AppResources.IdRes.manga_image);
            button = (Button) view.findViewById(AppResources.IdRes.manga_button);
            progressReceiver = new DownloadProgressReceiver(button);
        }
    }

    public static class ChapterViewHolder extends MangaViewHolder {
        protected TextView chapterTitleView;
        protected TextView chapterTimingView;
        protected TextView chapterNumView;
        public ChapterViewHolder(View view) {
            super(view);

            // chapter stuff
            chapterTitleView = (TextView) view.findViewById(AppResources.IdRes.chapter_title);
            chapterTimingView = (TextView) view.findViewById(AppResources.IdRes.chapter_timing);
            chapterNumView = (TextView) view.findViewById(AppResources.IdRes.chapter_num);
        }
    }

    public MangaCellAdapter(Activity context) {
        // Starts with no cursor; rows receive theirs later through swapCursor.
        super(context, null);

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // calculate and set "cellWidth"
        TypedValue tv = new TypedValue();
        getContext().getResources().getValue(AppResources.DimenRes.storeScrollerNumCols, tv, true);
        double numCols = tv.getFloat();
        // For 3 columns on a 1080-pixel-wide screen the ratio is 0.333, cellWidth is 360 and
        // imageScale is 0.93 * 0.333 = 0.31.
        double cellWidthRatio = 1/numCols;
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        cellWidth = (int)Math.round(metrics.widthPixels*cellWidthRatio);
        cellSpacing = (int)Math.round(cellWidth*(numCols-1));

        imageScale = 0.93*cellWidthRatio;
    }

    /**
     * Queries the full column set, which is what MangaIssue.fromCursor reads in bindItem.
     */
    public static CursorLoader newCursorLoader(Context context, String selection, String[] selectionArgs, String sortOrder) {
        return new CursorLoader(context, IxlaTorMetadataProvider.mangaUri,
                MangaIssue.COLUMNS, selection, selectionArgs, sortOrder);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type returned here picks the layout in createHolder and the holder class that
        // bindItem casts to.
        if (this.chapterMode) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder cell, Cursor cursor) {
        // Inside bindCell, Java picks the private MangaViewHolder overload because its parameter
        // type is more specific. This override, bindCell and the private method therefore form one
        // chain, not a recursion.
        bindCell((MangaViewHolder) cell, cursor);
    }

    public void bindCell(MangaViewHolder cell, Cursor cursor) {
        bindItem(cell, cursor);
    }

    //----------------------ADAPTER STUFF END ------------------------

    private void bindItem(MangaViewHolder cell, Cursor cursor) {
        final MangaIssue issue = MangaIssue.fromCursor(getContext(), cursor);

        // Clear out the button receiver
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cell.progressReceiver);

        // Set the image properly
        cell.image.setImageIfChanged(issue.getIssueId(),issue.getThumbUrl(), AppResources.DrawableRes.empty_manga);

        // When clearImages is off, the image is left for the scroller's idle pass to load.
        if(clearImages) {
            cell.image.loadImage(null);
        }

        cell.button.setVisibility(issue.canDownload() ? View.VISIBLE : View.GONE);
        PurchaseButtonHelper.bind(cell.button, (Activity)getContext(), cell.progressReceiver, issue);

        // The holder's own view type decides this branch, not the current chapterMode, so the cast
        // to ChapterViewHolder matches how the holder was created.
        if (1 == cell.getItemViewType()) {
            ChapterViewHolder ch = (ChapterViewHolder)cell;

            // Issues whose download button is hidden are drawn at 60% opacity. setAlpha needs API
            // 11 or later, so older devices skip the fade.
            float trans = (View.GONE == cell.button.getVisibility() ? 0.6f : 1.0f);
            if (Build.VERSION.SDK_INT >= 11) {
                ch.image.setAlpha(trans);
            }

            ch.chapterNumView.setText(issue.getChapter());
            ch.chapterTitleView.setText(issue.getChapterLabel());
            ch.chapterTimingView.setText(issue.getReleaseCountdown());

            // A hidden button leaves room above the countdown, which gets an 8 dp top padding
            // instead.
            if (View.GONE == cell.button.getVisibility()) {
                ch.chapterTimingView.setPadding(0, AppHelper.dpToPx((Activity)getContext(), 8), 0, 0);
            } else {
                ch.chapterTimingView.setPadding(0, 0, 0, 0);
            }
        }


        /* Manga Detail Tie-in */
        cell.image.setClickable(true);
        cell.image.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              Intent intent = new Intent(v.getContext(), MangaDetailActivity.class);
                                              // The issue ID must parse as a long; it is read at
                                              // click time from the issue captured at bind.
                                              intent.putExtra("MANGA_ID", Long.parseLong(issue.getIssueId()));
                                              getContext().startActivity(intent);
                                          }
        });
    }

    public void setClearImages(boolean clearImg) {
        clearImages = clearImg;
    }



    // 8888888888888888888888888888888888888888888888888888888888888888888888
    // 8888888888888888888888888888888888888888888888888888888888888888888888
    // =====================================================================
    //                      Manga Cell Creation

    public MangaViewHolder createHolder(ViewGroup parent, int viewType) {
        MangaViewHolder holder;
        View cell;

        if (viewType == 0) {
            cell = inflater.inflate(AppResources.LayoutRes.store_scroller_cell_view, parent, false);
            holder = new MangaViewHolder(cell);
        } else {
            cell = inflater.inflate(AppResources.LayoutRes.store_scroller_chapter_cell_view, parent, false);
            holder = new ChapterViewHolder(cell);
        }

        // The image is sized to imageScale of the cell's width, and the third flag is off on
        // low-memory devices.
        holder.image.applyWidthRatio(cell, imageScale, !AppConfig.lowMemoryDevice);
        holder.image.setTopPadding(1.55);

        holder.progressReceiver = new DownloadProgressReceiver(holder.button);

        // inflate was given the parent, so these layout params exist, and writing the width into
        // them makes every cell cellWidth pixels wide.
        ViewGroup.LayoutParams params = cell.getLayoutParams();

        // This scales the cell's layout to the computed column width
        params.width = cellWidth;

        return holder;
    }

    public void setChapterMode(boolean chapterMode) {
        // The value takes effect for views created afterwards, because it changes getItemViewType.
        // HorizontalScrollerAdapter sets it from the section before each row is attached.
        this.chapterMode = chapterMode;
    }
    // =====================================================================
}
