package com.ixlator.android.vizmangalib.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.R;
import com.ixlator.android.vizmangalib.adapters.MangaPagerAdapter;
import com.ixlator.android.vizmangalib.services.RefreshIxlaTorMetadata;
import com.ixlator.android.vizmangalib.ui.ClickableAction;
import com.ixlator.android.vizmangalib.ui.MangaViewPager;
import com.ixlator.android.vizmangalib.ui.PagingController;
import com.ixlator.android.vizmangalib.ui.TouchImageView;

/**
 * Reads a downloaded manga page by page (two-page spreads in landscape), right to left or left to
 * right. It controls the paging of its pages and toggles the action bar when a page is tapped.
 */
public class ViewPagerReader extends BaseActivity implements PagingController, View.OnClickListener {

    private MangaViewPager viewPager;
    private MangaPagerAdapter adapter;
    private TextView pageLabel;
    private String mangaId;
    private boolean landscapeMode;
    private boolean allowBookmarks;
    // the manga offered after the last page, 0 when there is none
    private long nextUp;
    private boolean nextUpOffered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, or the platform throws.
        // With the overlay, hiding or showing the action bar does not resize the pager.
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        // The pages are built anew for the current orientation rather than restored.
        super.onCreate(null);
        setContentView(R.layout.view_pager_reader);

        Intent intent = getIntent();
        mangaId = intent.getStringExtra("id");
        int pageCount = intent.getIntExtra("numpages", 0);
        boolean rtl = intent.getBooleanExtra("RTL", true);
        boolean remote = intent.getBooleanExtra("REMOTE", false);
        allowBookmarks = intent.getBooleanExtra("ALLOW_BOOKMARKS", false);
        nextUp = intent.getLongExtra("NEXT_UP", 0);
        landscapeMode = AppHelper.getScreenOrientation(this) == Configuration.ORIENTATION_LANDSCAPE;
        getSupportActionBar().setTitle(intent.getStringExtra("SERIES_TITLE"));

        // saved pages are page indexes; in landscape the pager shows spreads
        int startPage = MangaPagerAdapter.getCurrentPage(this, mangaId);
        // Only a start at page 0 moves to page 1, so a saved page 0 is skipped in the same way as
        // a manga never opened.
        if (startPage == 0 && intent.getBooleanExtra("SKIP_FIRST_PAGE", false)) {
            startPage = 1;
        }
        startPage = MangaPagerAdapter.toSpreadIndex(startPage, landscapeMode);
        // A start outside the pager's range, for example from a manga with fewer pages than the
        // saved index, falls back to the first position.
        if (!MangaPagerAdapter.isValidPage(startPage, pageCount, landscapeMode)) {
            startPage = 0;
        }

        adapter = new MangaPagerAdapter(getSupportFragmentManager(), mangaId, pageCount, startPage, landscapeMode, rtl, remote, this);
        pageLabel = findViewById(R.id.page_label);
        viewPager = findViewById(R.id.reader_view_pager);
        // The pager must not restore its own item over startPage, just as the activity state is
        // not restored.
        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(adapter);
        // the position mapping is its own inverse, so it also turns a page into a pager position
        int position = adapter.getDisplayPosition(startPage);
        // The jump to the start position is not animated.
        viewPager.setCurrentItem(position, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // The listener was added after setCurrentItem, so it never heard the first position. The
        // first page is labelled and saved here instead.
        showPage(position);
    }

    /**
     * Labels and saves the page at a pager position, and offers the next manga on the last page.
     */
    private void showPage(int position) {
        // Pager positions and page or spread indexes differ, for example when reading right to
        // left.
        int page = adapter.getPagePosition(position);
        pageLabel.setText(adapter.getPageLabel(page));
        // The page is saved as a single-page index so that it maps back through toSpreadIndex in
        // either orientation.
        MangaPagerAdapter.saveCurrentPage(this, MangaPagerAdapter.expandPageIndex(page, landscapeMode), mangaId);
        // The next manga is offered once per activity instance. Paging back and forth does not
        // repeat the offer, but a recreated activity starts with the flag false again.
        if (nextUp > 0 && !nextUpOffered && adapter.isLastPage(page)) {
            nextUpOffered = true;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.next_up_title)
                    .setMessage(R.string.next_up_message)
                    .setPositiveButton(R.string.next_up_open, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openDetails(nextUp);
                        }
                    })
                    .setNegativeButton(R.string.next_up_later, null)
                    .show();
        }
    }

    private void openDetails(long detailMangaId) {
        Intent intent = new Intent(this, MangaDetailActivity.class);
        intent.putExtra("MANGA_ID", detailMangaId);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        if (allowBookmarks) {
            // asks RefreshIxlaTorMetadata for a bookmark sync
            Intent bookmark = new Intent(this, RefreshIxlaTorMetadata.class);
            bookmark.putExtra(RefreshIxlaTorMetadata.METADATA_TAG, RefreshIxlaTorMetadata.SYNC_BOOKMARKS);
            bookmark.putExtra("manga_id", mangaId);
            // This sends the page index that showPage saved, not the pager position.
            bookmark.putExtra("pagenum", MangaPagerAdapter.getCurrentPage(this, mangaId));
            startService(bookmark);
        }
        super.onPause();
    }

    @Override
    public void setPagingEnabled(boolean pagingEnabled) {
        viewPager.setPagingEnabled(pagingEnabled);
    }

    @Override
    public void onSwipe(TouchImageView.SwipeDirection swipeDirection) {
        int item = viewPager.getCurrentItem();
        // A left swipe moves to the next pager item and a right swipe to the previous one. Both
        // stay within 0 and getCount() - 1.
        if (swipeDirection == TouchImageView.SwipeDirection.LEFT && item < adapter.getCount() - 1) {
            viewPager.setCurrentItem(item + 1);
        } else if (swipeDirection == TouchImageView.SwipeDirection.RIGHT && item > 0) {
            viewPager.setCurrentItem(item - 1);
        }
    }

    @Override
    public void onActionTriggered(ClickableAction action) {
        if ("goToDetails".equals(action.getName())) {
            // The target must be a decimal number, or Long.parseLong throws NumberFormatException.
            openDetails(Long.parseLong(action.getTarget()));
        }
    }

    /**
     * A tap on a page shows or hides the action bar.
     */
    @Override
    public void onClick(View v) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }
}
