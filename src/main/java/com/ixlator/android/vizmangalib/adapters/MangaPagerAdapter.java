/*
 * Supplies one MangaPageFragment per pager position and keeps, for each page, the tappable areas
 * parsed from the manga's metadata JSON. The constructor replaces the shared static area map and
 * starts MetadataLoadTask. That task reads or fetches the JSON off the main thread and hands it to
 * parseMetadata, which fills the map and starts a background fetch for manga linked from the
 * pages. getClickableAreas reads that map and joins two pages into one spread in landscape mode.
 * Pager positions run backwards in right-to-left mode, and the start page is flagged to load in
 * the UI only the first time its fragment is made.
 */
package com.ixlator.android.vizmangalib.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.util.SparseArray;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.datastore.PageCache;
import com.ixlator.android.vizmangalib.fragments.MangaPageFragment;
import com.ixlator.android.vizmangalib.ui.ClickableAction;
import com.ixlator.android.vizmangalib.ui.ClickableArea;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PagerAdapter that provides manga page fragments and the tappable areas of each page
 */
public class MangaPagerAdapter extends FragmentStatePagerAdapter {
    private static final String logTag = MangaPagerAdapter.class.getSimpleName();

    /**
     * Page size in the metadata's coordinate space, shared by every instance; parseMetadata sets
     * it and getClickableAreas uses it to lay out spreads.
     */
    private static int pageWidth;
    private static int pageHeight;

    // maps page index to ClickableArea list
    private static SparseArray<ArrayList<ClickableArea>> pageAreas;

    /**
     * Preferences file holding one int per manga, under the key "currentPageForManga" followed by
     * the manga id.
     */
    private static String prefsName = "saved_current_pages_for_mangas";

    private String mangaId;
    private int pageCount;
    private int itemCount;
    /**
     * Display index whose fragment gets load_in_ui true; getItem sets it to -1 once that fragment
     * is created.
     */
    private int currentPage = 0;

    private boolean landscapeMode = false;
    private boolean rtl = true;
    private boolean remote = false;

    private Context context;

    /**
     * Page position in landscape mode is the spread index.
     * Spread index can be converted back to page index by multiplying by two.
     * Negative indexes are returned unchanged.
     */
    public static int toSpreadIndex(int pageIndex, boolean landscapeMode) {
        if (pageIndex < 0) return pageIndex;
        return landscapeMode ? pageIndex / 2 : pageIndex;
    }

    /**
     * Example: rtl true with reversed false turns position 3 into 6, and rtl false with reversed
     * true turns 7 into 3 by integer division. When the two flags match, the position comes back
     * unchanged.
     */
    public static int convertPageIndex(int position, int pageCount, boolean rtl, boolean reversed) {
        if (reversed != rtl) {
            position = rtl ? position * 2 : position / 2;
        }
        return position;
    }

    public static boolean isValidPage(int pageIndex, int pageCount, boolean landscapeMode) {
        boolean isValid;
        if (landscapeMode) {
            // The spread count rounds up so an odd last page gets its own spread: 7 pages give 4
            // spreads, with valid indexes 0 to 3.
            int spreadCount = pageCount % 2 == 0 ? pageCount / 2 : pageCount / 2 + 1;
            isValid = pageIndex >= 0 && pageIndex <= spreadCount - 1;
        } else {
            isValid = pageIndex >= 0 && pageIndex <= pageCount - 1;
        }
        return isValid;
    }

    public static int expandPageIndex(int pageIndex, boolean landscapeMode) {
        return landscapeMode ? pageIndex * 2 : pageIndex;
    }

    /**
     * Gets a list of the tappable areas for a pager position.
     * In landscape mode the position is a spread index covering two pages.
     */
    public static ArrayList<ClickableArea> getClickableAreas(int position, boolean landscapeMode, boolean rtl) {
        ArrayList<ClickableArea> clickableAreas = new ArrayList<ClickableArea>();
        if (landscapeMode) {
            // Example: spread 2 covers pages 4 and 5; with rtl, page 4 is the right page and page
            // 5 the left, otherwise the reverse.
            int firstPageIndex = position * 2;
            int secondPageIndex = firstPageIndex + 1;
            // in right-to-left mode the first page is on the right
            int rightPageIndex = rtl ? firstPageIndex : secondPageIndex;
            int leftPageIndex = rtl ? secondPageIndex : firstPageIndex;
            // A page with no entry in the map, such as one without links, one past the last page,
            // or any page before the metadata has loaded, adds nothing to its side.
            ArrayList<ClickableArea> leftClickableAreas = pageAreas.get(leftPageIndex);
            if (leftClickableAreas != null) {
                for (ClickableArea leftClickableArea : leftClickableAreas) {
                    // be sure we're not messing up the stored rect
                    leftClickableArea.resetRect();
                    // make a copy of the stored rectangle
                    Rect copyRect = new Rect(leftClickableArea.getRect());
                    // transform the coordinates and add it to the list
                    ClickableArea clickableArea = new ClickableArea(pageHeight, pageWidth * 2, copyRect, leftClickableArea.getAction());
                    clickableAreas.add(clickableArea);
                }
            }
            ArrayList<ClickableArea> rightClickableAreas = pageAreas.get(rightPageIndex);
            if (rightClickableAreas != null) {
                for (ClickableArea rightClickableArea : rightClickableAreas) {
                    // be sure we're not messing up the stored rect
                    rightClickableArea.resetRect();
                    // make a copy of the stored rectangle
                    Rect copyRect = new Rect(rightClickableArea.getRect());
                    // transform the coordinates and add it to the list
                    ClickableArea clickableArea = new ClickableArea(pageHeight, pageWidth * 2, copyRect, rightClickableArea.getAction());
                    // The right page's copy gets pageWidth as its offset with a factor of 1f, so
                    // its areas land on the second half of the double-width spread, while the left
                    // page's areas stay at the origin.
                    clickableArea.scaleAndTranslate(1f, pageWidth, 0);
                    clickableAreas.add(clickableArea);
                }
            }
        } else {
            // In portrait the position is the page index itself, and the list holds the stored
            // ClickableArea objects, so any change a caller makes to them persists in the map.
            ArrayList<ClickableArea> rightClickableAreas = pageAreas.get(position);
            if (rightClickableAreas != null) {
                for (ClickableArea rightClickableArea : rightClickableAreas) {
                    // be sure we're not messing up the stored rect
                    rightClickableArea.resetRect();
                    // no point in making a copy of the stored rectangle
                    clickableAreas.add(rightClickableArea);
                }
            }
        }
        return clickableAreas;
    }

    public static void saveCurrentPage(Context context, int currentPage, String mangaId) {
        // commit writes synchronously, so the value is stored before this returns.
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("currentPageForManga" + mangaId, currentPage);
        editor.commit();
    }

    public static int getCurrentPage(Context context, String mangaId) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Returns 0 for a manga with no saved page.
        return preferences.getInt("currentPageForManga"+mangaId, 0);
    }

    public static void clearCurrentPage(Context context, String mangaId) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("currentPageForManga"+mangaId);
        editor.commit();
    }

    private void saveMangaIds(final Set<String> mangaIds) {
        // An empty set starts no thread; otherwise AppHelper.fetchMissingMangaData runs on a new
        // plain thread, and no result comes back to the adapter.
        if (mangaIds.size() > 0) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    AppHelper.fetchMissingMangaData(context, mangaIds);
                }
            };
            new Thread(runnable).start();
        }
    }

    private void parseMetadata(JSONObject jsonMetadata) {
        if (jsonMetadata != null) {
            try {
                // These are the defaults when the JSON lacks either height or width; they are set
                // again on every non-null parse, so a size from an earlier parse does not carry
                // over.
                pageWidth = 784;
                pageHeight = 1145;
                if (jsonMetadata.has("height") && jsonMetadata.has("width")) {
                    pageHeight = jsonMetadata.getInt("height");
                    pageWidth = jsonMetadata.getInt("width");
                }
                Set<String> mangaIds = new HashSet<String>();
                JSONArray jsonPages = jsonMetadata.getJSONArray("pages");
                for (int i=0; i<jsonPages.length(); i++) {
                    JSONObject jsonPage = (JSONObject) jsonPages.get(i);
                    int pageNum = jsonPage.getInt("pageNumber");
                    // Links are appended to any list already stored for that page number, so a
                    // page number repeated in the JSON, or parsed twice, accumulates its links.
                    ArrayList<ClickableArea> clickableAreas = pageAreas.get(pageNum);
                    if (clickableAreas == null) {
                        clickableAreas = new ArrayList<ClickableArea>();
                    }
                    JSONArray jsonLinks = jsonPage.getJSONArray("links");
                    for (int j=0; j<jsonLinks.length(); j++) {
                        JSONObject jsonLink = (JSONObject) jsonLinks.get(j);
                        int left = jsonLink.getInt("x");
                        int top = jsonLink.getInt("y");
                        // Width and height become the right and bottom edges: x 10, y 20, width
                        // 100, height 50 give Rect(10, 20, 110, 70).
                        int right = left + jsonLink.getInt("width");
                        int bottom = top + jsonLink.getInt("height");
                        String name = jsonLink.getString("action");
                        String target = jsonLink.getString("args");
                        clickableAreas.add(new ClickableArea(pageHeight, pageWidth, new Rect(left, top, right, bottom), new ClickableAction(name, target)));
                    }
                    pageAreas.put(pageNum, clickableAreas);
                }
                // collect the manga ids linked from the pages
                for (int i=0; i < pageAreas.size(); i++) {
                    ArrayList<ClickableArea> clickableAreas = pageAreas.valueAt(i);
                    for (ClickableArea clickableArea : clickableAreas) {
                        ClickableAction action = clickableArea.getAction();
                        // Only goToDetails actions are collected, with their args string taken as
                        // a manga id; the scan covers every page in the map, including areas
                        // stored before this parse.
                        if (action.getName().equals("goToDetails")) {
                            mangaIds.add(action.getTarget());
                        }
                    }
                }
                if (mangaIds.size() > 0) {
                    saveMangaIds(mangaIds);
                }
            } catch (JSONException e) {
                // Parsing stops where an entry fails: areas already put in the map stay, and if
                // the failure comes before the id scan, no linked manga are fetched.
                Log.d(logTag, "failed to parse metadata.json");
            }
        }
    }

    /**
     * Loads the metadata in doInBackground and applies it in onPostExecute on the main thread,
     * where parseMetadata writes the shared static fields.
     */
    private class MetadataLoadTask extends AsyncTask<Context, Void, JSONObject> {
        // the areas of the adapter that started this task; a newer adapter has its own
        private final SparseArray<ArrayList<ClickableArea>> areas = pageAreas;

        protected JSONObject loadMetadata(Context... context) {
            // remote selects PageCache.fetchMetadata, otherwise the stored copy is read with
            // PageCache.readMetadata; both get the first context passed to execute.
            if (remote) {
                return PageCache.fetchMetadata(context[0], mangaId);
            } else {
                return PageCache.readMetadata(context[0], mangaId);
            }
        }

        protected void applyMetadata(JSONObject jsonMetadata) {
            parseMetadata(jsonMetadata);
        }

        @Override
        protected JSONObject doInBackground(Context... context) {
            return loadMetadata(context);
        }

        @Override
        protected void onPostExecute(JSONObject jsonMetadata) {
            // The result is dropped when a newer adapter has replaced the static map since this
            // task was created, so a slow load for one manga can't add its areas to another
            // manga's map.
            if (areas == pageAreas) {
                applyMetadata(jsonMetadata);
            }
        }
    }

    public MangaPagerAdapter(FragmentManager fm, String mangaId, int pageCount, int startPageIndex, boolean landscapeMode, boolean rtl, boolean remote, Context context) {
        super(fm);
        this.context = context;
        this.mangaId = mangaId;
        this.pageCount = pageCount;
        this.landscapeMode = landscapeMode;
        this.rtl = rtl;
        this.remote = remote;
        this.itemCount = pageCount;
        if (landscapeMode) {
            // Landscape shows two pages per item: 9 pages give 5 items, the last of which holds
            // one page.
            int spreadCount = pageCount % 2 == 0 ? pageCount/2 : (pageCount/2)+1;
            this.itemCount = spreadCount;
        }
        this.currentPage = startPageIndex;

        // fetch or read the metadata
        pageAreas = new SparseArray<ArrayList<ClickableArea>>();
        // The map has to be replaced before the task is created, because the task captures the
        // current map when constructed and compares it on completion; a task created earlier would
        // capture the old map and discard its own result.
        new MetadataLoadTask().execute(context);
    }

    public int getDisplayPosition(int position) {
        // In right-to-left mode positions run backwards: with 10 items, pager position 0 shows
        // item 9 and position 9 shows item 0.
        int reversed_index = itemCount - position -1;
        return rtl ? reversed_index : position;
    }

    /**
     * Same mapping as getDisplayPosition; the reversal undoes itself, so it also turns a display
     * index back into a pager position.
     */
    public int getPagePosition(int position) {
        int reversed_index = itemCount - position -1;
        return rtl ? reversed_index : position;
    }

    public boolean isLastPage(int pagePosition) {
        // Compared against the item count, so in landscape this means the last spread rather than
        // the last page.
        return pagePosition == itemCount - 1;
    }

    public void setCurrentPage(int pageNum) {
        // Arms load_in_ui again for the next fragment created at this index.
        currentPage = pageNum;
    }

    public String getPageLabel(int position) {
        // Example: with 10 pages, landscape position 2 reads "4-5 of 9" and portrait position 3
        // reads "3 of 9".
        int lastPage = pageCount - 1;
        return landscapeMode ? (position*2)+"-"+(position*2 + 1) + " of " + lastPage : position + " of " + lastPage;
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public Fragment getItem(int position) {
        // From here position is the display index, which is what the fragment receives and what
        // currentPage is compared with.
        position = getDisplayPosition(position);

        MangaPageFragment mf = new MangaPageFragment();
        Bundle args = new Bundle();
        args.putString("manga_id", mangaId);
        args.putInt("virtual_page_num", position);
        // Since the display index is used, in rtl mode the pager's first position, at the far
        // left, is the one flagged as last.
        args.putBoolean("last_page", isLastPage(position));
        args.putBoolean("load_in_ui", position == currentPage);
        args.putBoolean("landscape_mode", landscapeMode);
        args.putBoolean("rtl", rtl);
        args.putBoolean("remote", remote);
        mf.setArguments(args);
        if (currentPage == position) {
            // reset so the start page is only loaded in the UI once
            currentPage = -1;
        }
        return mf;
    }
}
