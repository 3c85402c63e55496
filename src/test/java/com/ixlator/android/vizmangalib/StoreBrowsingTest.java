/*
 * Drives the store front and the screens it opens through Robolectric, and checks two things:
 * which activity each click, touch or menu item starts, and what each screen then shows. Each test
 * begins from a StoreActivity built by openStore through start, which calls setup and then
 * Device.settle. The helpers next, find, touch and rowId read the next started intent, find views
 * by id, send a down/up touch pair and look up a manga's provider _id. When a test opens a further
 * screen, it often passes an intent taken from next to start, so that screen gets the extras the
 * app itself put in.
 */
package com.ixlator.android.vizmangalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.activities.LoginActivity;
import com.ixlator.android.vizmangalib.activities.MangaDetailActivity;
import com.ixlator.android.vizmangalib.activities.MyMangaActivity;
import com.ixlator.android.vizmangalib.activities.SeriesListActivity;
import com.ixlator.android.vizmangalib.activities.SeriesViewActivity;
import com.ixlator.android.vizmangalib.activities.SettingsListActivity;
import com.ixlator.android.vizmangalib.activities.StoreActivity;
import com.ixlator.android.vizmangalib.activities.WebviewActivity;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;
import com.ixlator.android.vizmangalib.ui.PromoViewFlipper;
import com.ixlator.android.vizmangalib.ui.VizRemoteImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** Store browsing (issue 3): store cells, promos and menu, manga detail, series list and view, web view. */
@RunWith(Device.Runner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class StoreBrowsingTest {
    /**
     * The store front built before each test. Tests that open other screens read the intents it
     * started through next.
     */
    private StoreActivity store;

    /** Every case starts from the store front, loaded from the server as the app does. */
    @Before
    public void openStore() {
        // Set before start so the store activity is built in this app mode.
        AppHelper.setAppMode(0);
        store = start(StoreActivity.class, new Intent());
    }

    /**
     * setup takes the activity through create, start, resume and visible. Device.settle(15000)
     * then runs before the activity is returned, so callers read the screen only after that
     * settle.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Device.settle(15000);
        return activity;
    }

    /**
     * Takes the next activity that this one started and fails unless its component class is the
     * expected one. It also removes that intent from the queue, so each call sees only the start
     * that followed the previous call. When nothing was started, the intent is null and the test
     * fails on getComponent.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Depth-first search for the first view with this id. When shown is true, a matching view that
     * is not shown is passed over and its children are still searched. Returns null when no view
     * matches.
     */
    private static View find(View view, int id, boolean shown) {
        if (view.getId() == id && (!shown || view.isShown())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, shown);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Sends an ACTION_DOWN at fromX and an ACTION_UP millis later at toX, both at y 10, straight
     * to the view. The tests use 50 ms with no movement as a tap, and 500 ms over 190 px as a
     * swipe.
     */
    private static void touch(View view, long millis, float fromX, float toX) {
        // The same start time is the down time of both events, so the up event reads as the end of
        // one gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    /**
     * Returns the provider _id of the manga row whose id column equals mangaId; tests compare it
     * with MANGA_ROW_ID extras. With no matching row, moveToFirst returns false and getLong
     * throws.
     */
    private long rowId(String mangaId) {
        try (Cursor c = store.getContentResolver().query(IxlaTorMetadataProvider.mangaUri,
                new String[] {"_id"}, "id = ?", new String[] {mangaId}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void storeCoversPromosAndMoreButtonOpenTheirScreens() {
        View root = store.getWindow().getDecorView();
        // The first shown cover on the store front is manga 2101, so the detail screen receives
        // MANGA_ID 2101.
        find(root, R.id.manga_image, true).performClick();
        assertEquals(2101L, next(store, MangaDetailActivity.class).getLongExtra("MANGA_ID", -1));

        PromoViewFlipper flipper = (PromoViewFlipper) find(root, R.id.promos_viewflipper, true);
        // A 50 ms touch with no movement taps promo 0, which opens a web view whose url ends with
        // /news/1.html.
        touch(flipper, 50, 10, 10);
        assertTrue(next(store, WebviewActivity.class).getStringExtra("url").endsWith("/news/1.html"));
        // A 500 ms move from x 10 to x 200 shows child 1. A tap there opens manga 1002, and the
        // move back from 200 to 10 returns the flipper to child 0.
        touch(flipper, 500, 10, 200);
        assertEquals(1, flipper.getDisplayedChild());
        touch(flipper, 50, 10, 10);
        assertEquals(1002L, next(store, MangaDetailActivity.class).getLongExtra("MANGA_ID", -1));
        touch(flipper, 500, 200, 10);
        assertEquals(0, flipper.getDisplayedChild());

        // The "Volumes For Purchase" row's more button opens the series view it names (the first series).
        find(root, R.id.store_more_button, true).performClick();
        assertEquals(1L, next(store, SeriesViewActivity.class).getLongExtra("SERIES_ID", -1));
    }

    @Test
    public void storeMenuOpensScreensAndRefreshes() {
        // The activity's own menu callbacks fill and prepare a RoboMenu, so item visibility can be
        // read without a real action bar.
        Menu menu = new RoboMenu(store);
        store.onCreateOptionsMenu(menu);
        store.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.series_menu_item).isVisible());
        // Each menu click is followed by next, which both checks and removes the started intent
        // before the following click.
        shadowOf(store).clickMenuItem(R.id.my_manga_menu_item);
        next(store, MyMangaActivity.class);
        shadowOf(store).clickMenuItem(R.id.account_menu_item);
        next(store, LoginActivity.class);
        shadowOf(store).clickMenuItem(R.id.settings_menu_item);
        next(store, SettingsListActivity.class);

        // Refresh shows the progress text at once. After the settle, the dialog is no longer
        // showing and the store text is back.
        shadowOf(store).clickMenuItem(R.id.refresh_metadata);
        assertTrue(Device.visibleText(store).contains("Fetching Store Data..."));
        Device.settle(15000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Device.visibleText(store).contains("Free Chapters!"));

        // Once there is no active network, the same refresh item shows "No Connection" instead.
        shadowOf((ConnectivityManager) store.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(store).clickMenuItem(R.id.refresh_metadata);
        assertTrue(Device.visibleText(store).contains("No Connection"));
    }

    @Test
    public void mangaDetailShowsTheIssueByIdOrRowAndClosesOnUnknownId() {
        // Opened by MANGA_ID 1001. Only the first seven visible texts are compared, in screen
        // order.
        MangaDetailActivity detail = start(MangaDetailActivity.class, new Intent().putExtra("MANGA_ID", 1001L));
        assertEquals(Arrays.asList("Moonlit Blade", "Volume 1", "Moonlit Blade, Vol. 1", "Aki Tsukino", "8 Pages", "Free",
                "The first night of the long march."), Device.visibleText(detail).subList(0, 7));
        assertEquals("Moonlit Blade Vol. 1", detail.getSupportActionBar().getTitle());
        View root = detail.getWindow().getDecorView();
        // find is called with shown false, so thumb and rating are found even if they are not
        // shown at the moment.
        assertTrue(((ImageView) find(root, R.id.thumb, false)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) find(root, R.id.rating, false)).getDrawable() != null);
        View more = find(root, R.id.moreButton, false);
        assertEquals(View.INVISIBLE, more.getVisibility()); // hidden for app id "5"; its click still joins
        more.performClick();
        assertEquals(1L, next(detail, SeriesViewActivity.class).getLongExtra("SERIES_ID", -1));

        // Opened by MANGA_ROW_ID instead, using the provider row of manga 2003. The title then
        // names Chapter 3, and the sixth text begins "Read it free starting".
        MangaDetailActivity chapter = start(MangaDetailActivity.class, new Intent().putExtra("MANGA_ROW_ID", rowId("2003")));
        List<String> texts = Device.visibleText(chapter);
        assertEquals("Moonlit Blade Chapter 3", chapter.getSupportActionBar().getTitle());
        // The whole text list is the failure message, so a mismatch shows what was on screen.
        assertTrue(texts.toString(), texts.get(1).equals("Chapter 3") && texts.get(5).startsWith("Read it free starting"));

        // An id with no stored row makes the activity finish during start.
        assertTrue(start(MangaDetailActivity.class, new Intent().putExtra("MANGA_ID", 999L)).isFinishing());
    }

    @Test
    public void seriesListAndSeriesViewShowSeriesAndOpenTheirItems() {
        SeriesListActivity list = start(SeriesListActivity.class, new Intent());
        ListView series = (ListView) list.findViewById(R.id.series_list_fragment);
        // The list adapter is a support CursorAdapter, and column 1 of its cursor holds each
        // series title.
        Cursor rows = ((android.support.v4.widget.CursorAdapter) series.getAdapter()).getCursor();
        StringBuilder titles = new StringBuilder();
        // moveToPosition(-1) puts the cursor before the first row, so the loop reads every row
        // wherever the adapter left the cursor.
        rows.moveToPosition(-1);
        while (rows.moveToNext()) titles.append(rows.getString(1)).append(';');
        assertEquals("Moonlit Blade;Paper Lanterns;Star Harbor;", titles.toString());
        // 'S' - 'A' is 18, the section for S. Star Harbor is third in the list, so that section
        // starts at position 2.
        assertEquals(2, ((SectionIndexer) series.getAdapter()).getPositionForSection('S' - 'A'));
        series.performItemClick(series.getChildAt(0), 0, series.getAdapter().getItemId(0));
        Intent open = next(list, SeriesViewActivity.class);

        // The intent from next is passed on, so SeriesViewActivity gets exactly the extras the
        // list click set.
        SeriesViewActivity view = start(SeriesViewActivity.class, open);
        assertEquals("Moonlit Blade", view.getSupportActionBar().getTitle());
        View root = view.getWindow().getDecorView();
        assertTrue(((VizRemoteImageView) find(root, R.id.keyart, false)).getDrawable() instanceof BitmapDrawable);
        TextView synopsis = (TextView) find(root, R.id.synopsis, false);
        assertTrue(synopsis.getText().toString().startsWith("A runaway swordsmith"));
        View header = find(root, R.id.seriesHeader, false);
        // Each header click toggles the synopsis, first to VISIBLE and then to GONE.
        header.performClick();
        assertEquals(View.VISIBLE, synopsis.getVisibility());
        header.performClick();
        assertEquals(View.GONE, synopsis.getVisibility());
        ListView volumes = (ListView) view.findViewById(R.id.series_view_fragment);
        assertTrue(Device.visibleText(view).contains("Moonlit Blade, Vol. 1"));
        // Clicking list item 1 opens the detail screen with MANGA_ROW_ID set to the _id of manga
        // 1001.
        volumes.performItemClick(volumes.getChildAt(1), 1, volumes.getAdapter().getItemId(1));
        assertEquals(rowId("1001"), next(view, MangaDetailActivity.class).getLongExtra("MANGA_ROW_ID", -1));

        // A series id that is not stored leaves the view empty.
        SeriesViewActivity unknown = start(SeriesViewActivity.class, new Intent().putExtra("SERIES_ID", 999L));
        // With nothing stored for series 999, the list count stays at 1.
        assertEquals(1, ((ListView) unknown.findViewById(R.id.series_view_fragment)).getCount());
    }

    @Test
    public void webviewShowsUrlOrHtmlUnderTheTitle() {
        // Given a url, the web view loads it, and the action bar's custom TextView shows the title
        // with a leading space.
        WebviewActivity web = start(WebviewActivity.class, new Intent().putExtra("url", "https://api.mangastore.example/news/1.html")
                .putExtra("title", "News"));
        assertEquals("https://api.mangastore.example/news/1.html",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(" News", ((TextView) web.getSupportActionBar().getCustomView()).getText().toString());
        // Given data and no url, the HTML is loaded through loadDataWithBaseURL.
        WebviewActivity html = start(WebviewActivity.class, new Intent().putExtra("data", "<p>Terms</p>"));
        assertEquals("<p>Terms</p>", shadowOf((WebView) html.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);
    }
}
