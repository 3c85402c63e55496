/*
 * Tests the My Manga list, its options menu, Manage Manga deletion and the start-up sweep of
 * downloaded chapters. Each test starts with mounted storage and app mode 0, so the first resume
 * runs the app's initialisation again. Rows are written straight into the metadata provider, and
 * small placeholder page files are created so the volumes count as present on disk. The results
 * are read back from the laid-out list rows, from the provider and from the file system.
 */
package com.ixlator.android.vizmangalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.activities.LoginActivity;
import com.ixlator.android.vizmangalib.activities.ManageMangaActivity;
import com.ixlator.android.vizmangalib.activities.MangaDetailActivity;
import com.ixlator.android.vizmangalib.activities.MyMangaActivity;
import com.ixlator.android.vizmangalib.activities.SettingsListActivity;
import com.ixlator.android.vizmangalib.activities.StoreActivity;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;
import com.ixlator.android.vizmangalib.datastore.StorageUtils;
import com.ixlator.android.vizmangalib.ui.VizRemoteImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My Manga, Manage Manga and the expired-chapter sweep (issue 5). */
@RunWith(Device.Runner.class)
public class MyMangaTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHelper.setAppMode(0); // a fresh start: AppHelper.initialize runs on the first resume
    }

    @Test
    public void myMangaListsOwnedRowsFiltersBySeriesTogglesDownloadedAndOpensDetail() {
        ActivityController<MyMangaActivity> controller = Robolectric.buildActivity(MyMangaActivity.class).setup();
        MyMangaActivity activity = controller.get();
        Device.settle(20000); // the store init fills the catalogue
        // Rows read "series title line=button label".
        assertEquals(Arrays.asList("Moonlit Blade 1=Free"), rows(activity)); // nothing owned: the default volume

        set("1101", "purchased", "1");
        set("1001", "downloaded", "1");
        set("2002", "downloaded", "1");
        set("1102", "pending_action", "1");
        // Each set() notifies observers of the manga URI, and this settle lets the list reload.
        Device.settle(3000);
        assertEquals(Arrays.asList("Moonlit Blade, Chapter 2=Read", "Moonlit Blade 1=Read",
                "Paper Lanterns 1=Download", "Paper Lanterns 2=Downloading…"), rows(activity));
        Device.settle(3000); // the covers load
        ListView list = activity.findViewById(AppResources.IdRes.my_manga_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Checks every laid-out row's cover once the second settle has let the images load.
            assertTrue(((VizRemoteImageView) list.getChildAt(i).findViewById(R.id.thumb)).isLoaded());
        }

        Menu menu = menu(activity);
        Menu series = menu.findItem(R.id.filter_menu_item).getSubMenu();
        assertEquals(Arrays.asList("All Series", "Moonlit Blade", "Paper Lanterns"), titles(series));
        ((MenuBuilder) menu).performItemAction(series.getItem(2), 0);
        Device.settle(2000);
        assertEquals(Arrays.asList("Paper Lanterns 1=Download", "Paper Lanterns 2=Downloading…"), rows(activity));
        // The first menu item's title shows whether a series filter is active.
        assertEquals("Filtered by Series", menu.getItem(0).getTitle().toString());
        ((MenuBuilder) menu).performItemAction(series.getItem(0), 0);
        Device.settle(2000);
        assertEquals(4, rows(activity).size());
        assertEquals("Filter by Series", menu.getItem(0).getTitle().toString());

        // The toggle is saved in default preferences, and the row still labelled Download drops
        // out of the list.
        menu.performIdentifierAction(R.id.show_only_downloaded_menu_item, 0);
        Device.settle(2000);
        assertTrue(menu.findItem(R.id.show_only_downloaded_menu_item).isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("SHOW_ONLY_DOWNLOADED", false));
        assertEquals(Arrays.asList("Moonlit Blade, Chapter 2=Read", "Moonlit Blade 1=Read",
                "Paper Lanterns 2=Downloading…"), rows(activity));
        menu.performIdentifierAction(R.id.show_only_downloaded_menu_item, 0);
        Device.settle(2000);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("SHOW_ONLY_DOWNLOADED", true));
        assertEquals(4, rows(activity).size());

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MangaDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail gets the row id of the clicked item as MANGA_ROW_ID.
        assertEquals(list.getItemIdAtPosition(1), next.getLongExtra("MANGA_ROW_ID", -1));

        // a rotation: the list comes back once, its series filter works, and the state saves again
        controller.recreate();
        Device.settle(3000);
        // A single fragment after recreate means the list fragment was not added a second time.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        menu = menu(controller.get());
        ((MenuBuilder) menu).performItemAction(menu.findItem(R.id.filter_menu_item).getSubMenu().getItem(2), 0);
        Device.settle(2000);
        assertEquals("Paper Lanterns 1=Download", String.join(",", rows(controller.get())));
        // Saving state after the filter was applied must still succeed.
        controller.saveInstanceState(new Bundle());
    }

    @Test
    public void myMangaMenuOpensStoreSignInSettingsAndManageOrTheStorageMessage() {
        MyMangaActivity activity = Robolectric.buildActivity(MyMangaActivity.class).setup().get();
        Menu menu = menu(activity);
        // Menu ids and the screens they should start are matched by index.
        int[] ids = {R.id.store_menu_item, R.id.account_menu_item, R.id.settings_menu_item, R.id.manage_menu_item};
        Class<?>[] screens = {StoreActivity.class, LoginActivity.class, SettingsListActivity.class, ManageMangaActivity.class};
        for (int i = 0; i < ids.length; i++) {
            menu.performIdentifierAction(ids[i], 0);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        menu.performIdentifierAction(R.id.manage_menu_item, 0);
        // With storage removed, Manage Manga starts nothing and shows the storage message instead.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(Device.visibleText(activity).contains(activity.getString(R.string.external_storage_not_available_message)));
    }

    @Test
    public void manageMangaListsDownloadsAndDeletesOneAfterConfirmation() throws Exception {
        insert("1001", "Moonlit Blade", "1", "0", null, null);
        set("1001", "volume_size", String.valueOf(5 * 1024 * 1024));
        insert("1101", "Paper Lanterns", "1", "0", null, null);
        File pages = pageFile("1001");
        pageFile("1101");
        // A saved reading page for 1001, which deleting the volume must clear.
        context.getSharedPreferences("saved_current_pages_for_mangas", Context.MODE_PRIVATE).edit().putInt("currentPageForManga1001", 4).commit();

        ManageMangaActivity activity = Robolectric.buildActivity(ManageMangaActivity.class).setup().get();
        Device.settle(2000);
        List<String> texts = Device.visibleText(activity);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Moonlit Blade", "Volume 1", String.format("%.1fMB", 5f), "Paper Lanterns")));

        ListView list = activity.findViewById(AppResources.IdRes.manage_manga_list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_delete_volume), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(5000);

        // The row goes back to downloaded 0, pending_action 0 and volume_size 0.
        assertEquals("0 0 0", row("1001", "downloaded", "pending_action", "volume_size"));
        assertFalse(pages.exists());
        assertFalse(context.getSharedPreferences("saved_current_pages_for_mangas", Context.MODE_PRIVATE).contains("currentPageForManga1001"));
        assertEquals("1", row("1101", "downloaded"));
        assertTrue(StorageUtils.mangaExists(context, "1101"));
        // The list shrinks to the remaining volume.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void startSweepsDownloadedChaptersThatAreExpiredUnpublishedOrNotYetPublished() throws Exception {
        // Publish and expiry dates are epoch seconds.
        long now = System.currentTimeMillis() / 1000;
        insert("2001", "Moonlit Blade", "1", "1", now - 86400 * 30, now - 3600); // expired
        insert("2002", "Moonlit Blade", "1", "1", now - 3600, now + 86400);      // readable
        insert("2003", "Moonlit Blade", "1", "1", now + 3600, now + 86400 * 40); // coming
        insert("2004", "Moonlit Blade", "0", "1", now - 3600, now + 86400);      // unpublished
        insert("1001", "Moonlit Blade", "1", "0", null, null);                   // volume
        set("1001", "published", "0");
        for (String id : new String[] {"2001", "2002", "2003", "2004", "1001"}) {
            pageFile(id);
        }

        // Building My Manga runs the initialisation that performs the sweep.
        Robolectric.buildActivity(MyMangaActivity.class).setup();
        Device.settle(20000);

        for (String id : new String[] {"2001", "2003", "2004"}) {
            assertEquals(id, "0 0", row(id, "downloaded", "pending_action"));
            assertFalse(id, StorageUtils.mangaExists(context, id));
        }
        for (String id : new String[] {"2002", "1001"}) {
            assertEquals(id, "1", row(id, "downloaded"));
            assertTrue(id, StorageUtils.mangaExists(context, id));
        }
    }

    private void insert(String id, String series, String published, String chapter, Long pub, Long exp) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", series + " " + id);
        values.put("series_title", series);
        // A chapter gets chapter "1" and no volume, and a volume gets volume "1" and no chapter;
        // every inserted row is marked downloaded.
        values.put("volume", chapter.equals("1") ? null : "1");
        values.put("chapter", chapter.equals("1") ? "1" : null);
        values.put("is_chapter", chapter);
        values.put("show_volume", "1");
        values.put("published", published);
        values.put("epoch_pub_date", pub);
        values.put("epoch_exp_date", exp);
        values.put("downloaded", "1");
        context.getContentResolver().insert(IxlaTorMetadataProvider.mangaUri, values);
    }

    private void set(String id, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        context.getContentResolver().update(IxlaTorMetadataProvider.mangaUri, values, "id = ?", new String[] {id});
        // The explicit notification makes observing lists reload after the raw update.
        context.getContentResolver().notifyChange(IxlaTorMetadataProvider.mangaUri, null);
    }

    /**
     * Returns the requested columns of the row as strings joined by single spaces.
     */
    private String row(String id, String... columns) {
        try (Cursor c = context.getContentResolver().query(IxlaTorMetadataProvider.mangaUri, columns, "id = ?", new String[] {id}, null)) {
            c.moveToFirst();
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                s.append(i > 0 ? " " : "").append(c.getString(i));
            }
            return s.toString();
        }
    }

    /**
     * Creates the manga's directory and a three-byte page file in it, so the volume exists on
     * disk.
     */
    private File pageFile(String id) throws Exception {
        File dir = new File(StorageUtils.getMangaDirPath(context, id));
        dir.mkdirs();
        File file = new File(dir, ".page1.crypt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    /** Each list row as "series title line=button label". */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(AppResources.IdRes.my_manga_listview);
        // An exact 480 x 4000 measure and layout makes the list create row views; only the rows
        // laid out as children are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.seriesTitle)).getText() + "=" + ((Button) row.findViewById(R.id.priceButton)).getText());
        }
        return rows;
    }

    /** The options menu AppCompat built through the activity's onCreate/onPrepareOptionsMenu. */
    private static Menu menu(Activity activity) {
        // AppCompat's toolbar holds the menu built for the activity.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }
}
