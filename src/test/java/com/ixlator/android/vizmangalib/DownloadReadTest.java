/*
 * Tests the download and reading flow end to end against the live API, and each test begins from a
 * catalogue filled by the store's refresh menu. A volume is downloaded from its detail button, and
 * each saved page is compared byte for byte with the page the server serves. The test also checks
 * the provider row, the progress broadcasts and the completion notification, then opens the reader
 * from the intent that the Read button starts. Other tests cover bookmarks, link taps and pinch
 * zoom, downloads that are refused or break, and read-only storage. The helpers at the end build
 * intents, read provider rows, decrypt page files and post forms straight to the server.
 */
package com.ixlator.android.vizmangalib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.activities.MangaDetailActivity;
import com.ixlator.android.vizmangalib.activities.MyMangaActivity;
import com.ixlator.android.vizmangalib.activities.StoreActivity;
import com.ixlator.android.vizmangalib.activities.ViewPagerReader;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;
import com.ixlator.android.vizmangalib.datastore.PageCache;
import com.ixlator.android.vizmangalib.datastore.StorageUtils;
import com.ixlator.android.vizmangalib.services.DownloadManga;
import com.ixlator.android.vizmangalib.services.RefreshIxlaTorMetadata;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.CipherInputStream;

/** Download (detail button -> DownloadManga -> PageCache), the reader, and their error paths. */
@RunWith(Device.Runner.class)
public class DownloadReadTest {
    /**
     * Base URL for the direct form posts in post(), which fetch served pages and create accounts
     * outside the app.
     */
    private static final String API = "https://api.mangastore.example";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test: storage is mounted so downloads can write, and the store refresh
     * fills the manga rows that each test's ids refer to.
     */
    @Before
    public void storeLoaded() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        shadowOf(store).clickMenuItem(R.id.refresh_metadata);
        Device.settle(20000);
    }

    @Test
    public void freeVolumeDownloadsFromDetailAndReadButtonOpensReader() throws Exception {
        // Registered before any download starts so that the first broadcast, at progress 0, is
        // captured.
        List<Integer> progress = progressOf("1001");
        MangaDetailActivity detail = detail("1001").get();
        // a second detail opened on top and closed again: the first screen still shows its own volume's changes,
        // and the closed one, closed while its volume downloads, no longer follows that download's progress
        pending("1002", 1);
        // The pending_action of 1 set just before makes this detail show its volume as
        // downloading, without a real download.
        ActivityController<MangaDetailActivity> closed = detail("1002");
        closed.pause().stop().destroy();
        // Sent synchronously, so any receiver the destroyed detail still held would have updated
        // its button before the assertion.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("downloaded_page_for_manga_1002").putExtra("progress", 42));
        assertEquals("Downloading…", button(closed.get()).getText().toString());
        // Clears the pending flag so 1002 is back to its idle state before 1001 is downloaded.
        pending("1002", 0);
        assertEquals("Free", button(detail).getText().toString());
        button(detail).performClick();
        Device.settle(30000);

        File dir = new File(StorageUtils.getMangaDirPath(app, "1001"));
        // The pages live under the app's external files directory, in the folder PageCache names
        // for the volume.
        assertEquals(new File(app.getExternalFilesDir(null), PageCache.getDirectoryName(app, "1001")), dir);
        long size = 0;
        for (int n = 0; n < 8; n++) {
            File page = pageFile("1001", n);
            size += page.length();
            // Page 0 is compared as stored and pages 1 to 7 after decryption; see readPage.
            assertArrayEquals("page " + n, servedPage("1001", n), readPage("1001", n, page));
        }
        // The columns are downloaded, pending_action, volume_size and blank_first_page, and
        // volume_size must equal the summed file lengths of the eight pages.
        assertEquals(Arrays.asList(1L, 0L, size, 0L), row("1001"));
        JSONObject metadata = new JSONObject(new String(read(new FileInputStream(new File(dir, "metadata.json"))), StandardCharsets.UTF_8));
        // Page 3's first link points at 1002; the reader test taps this link.
        assertEquals("1002", metadata.getJSONArray("pages").getJSONObject(3).getJSONArray("links").getJSONObject(0).getString("args"));
        // There is one broadcast per page, matching n * 100 / 8 truncated: page 3 gives 300 / 8 =
        // 37.
        assertEquals(Arrays.asList(0, 12, 25, 37, 50, 62, 75, 87), progress);
        List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notes.size());
        // The single notification, once tapped, opens My Manga.
        assertEquals(MyMangaActivity.class.getName(), shadowOf(notes.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // the read button of the downloaded volume opens the reader with PurchaseButtonHelper's extras
        assertEquals("Read", button(detail).getText().toString());
        button(detail).performClick();
        Intent read = shadowOf(detail).getNextStartedActivity();
        assertEquals(ViewPagerReader.class.getName(), read.getComponent().getClassName());
        // Fields follow the order in extras(): id, numpages, RTL, REMOTE, SUBSCRIPTION_MANGA,
        // SERIES_TITLE, NEXT_UP, ALLOW_BOOKMARKS, SKIP_FIRST_PAGE.
        assertEquals("1001 8 true false false Moonlit Blade 1002 true false", extras(read));

        // its files gone: the read button asks for the delete and says so, and no reader opens
        StorageUtils.deleteMangaFiles(app, "1001");
        button(detail).performClick();
        assertTrue(Device.visibleText(detail).contains("This manga volume does not exist on disk - please try to download it again."));
        assertNull(shadowOf(detail).getNextStartedActivity());
        Device.settle(5000);
        // After the settle the row is reset in full, so the button below goes back to Free.
        assertEquals(Arrays.asList(0L, 0L, 0L, 0L), row("1001"));
        assertEquals("Free", button(detail).getText().toString());
    }

    @Test
    public void readerOrdersPagesRestoresSavedPageSendsBookmarkAndFollowsLink() throws Exception {
        // The account must be signed in before the reader is paused, so the bookmark can sync with
        // its token.
        String[] auth = signIn();
        Intent read = downloadAndRead("1001");
        ActivityController<ViewPagerReader> reader = Robolectric.buildActivity(ViewPagerReader.class, read).setup();
        ViewPager pager = reader.get().findViewById(R.id.reader_view_pager);
        // The pager is right-to-left, so page 0 sits at the last item (7) and the label shows 7
        // minus the item.
        assertEquals(7, pager.getCurrentItem());
        assertEquals("0 of 7", label(reader.get()));
        pager.setCurrentItem(5);
        // Item 5 maps to page 7 - 5 = 2.
        assertEquals("2 of 7", label(reader.get()));
        reader.pause();
        Intent bookmark = shadowOf(app).peekNextStartedService();
        assertEquals(RefreshIxlaTorMetadata.class.getName(), bookmark.getComponent().getClassName());
        // The service extra carries the raw pager item (5), while the provider below stores the
        // page number (2).
        assertEquals(5, bookmark.getIntExtra(RefreshIxlaTorMetadata.METADATA_TAG, -1));
        Device.settle(5000);
        try (Cursor c = app.getContentResolver().query(IxlaTorMetadataProvider.bookmarkUri, new String[] {"manga_id", "pagenum"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("1001 2", c.getString(0) + " " + c.getInt(1));
        }
        // An empty bookmark list is posted so that the server's reply reflects only what the app
        // already synced.
        JSONObject synced = post("/manga/sync_bookmarks", "bookmarks=[]&trust_user_id_token=" + auth[0] + "&user_id=" + auth[1]);
        assertEquals(1001, synced.getJSONArray("data").getJSONObject(0).getInt("manga_id"));
        assertEquals(2, synced.getJSONArray("data").getJSONObject(0).getInt("pagenum"));

        // reopened, it starts at the saved page, and the manga its pages link to is fetched when missing
        app.getContentResolver().delete(IxlaTorMetadataProvider.mangaUri, "id = ?", new String[] {"1002"});
        reader = Robolectric.buildActivity(ViewPagerReader.class, read).setup();
        pager = reader.get().findViewById(R.id.reader_view_pager);
        // The reopened reader restores the saved item instead of starting at 7.
        assertEquals(5, pager.getCurrentItem());
        Device.settle(3000);
        assertEquals(Arrays.asList(0L, 0L, 0L, 0L), row("1002"));
        assertEquals("2 of 7", label(reader.get()));

        // a tap on page 3's goToDetails link opens that manga's detail
        pager.setCurrentItem(4);
        Device.settle(3000);
        // Coordinates are in the page's own 784 x 1145 space; 392 is half of 784.
        tap(pageView(reader.get(), 3), 392, 950);
        Intent link = shadowOf(reader.get()).getNextStartedActivity();
        assertEquals(MangaDetailActivity.class.getName(), link.getComponent().getClassName());
        assertEquals(1002L, link.getLongExtra("MANGA_ID", -1));

        // two fingers moved from 200 to 300 px apart zoom the page by their spread once the pinch began (at 240 px)
        View page = pageView(reader.get(), 3);
        // The scale of the fitted page is taken first, so the zoom is measured relative to it.
        float fit = scale(page);
        pinch(page, 200, 300);
        // 300 / 240 = 1.25: the zoom counts from the spread at which the pinch was recognised, not
        // from 200.
        assertEquals(1.25, scale(page) / fit, 0.05);

        // the chapter of a left-to-right series starts past its blank first page, without bookmarks
        read = downloadAndRead("2101");
        // Index 3 is blank_first_page, which this chapter has set.
        assertEquals(1L, (long) row("2101").get(3));
        assertEquals("2101 5 false false false Paper Lanterns 0 false true", extras(read));
        reader = Robolectric.buildActivity(ViewPagerReader.class, read).setup();
        pager = reader.get().findViewById(R.id.reader_view_pager);
        // The pager is left-to-right, so item 1 is the first page after the skipped blank page;
        // the label counts up to numpages - 1 = 4.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("1 of 4", label(reader.get()));
        pager.setCurrentItem(3);
        assertEquals("3 of 4", label(reader.get()));
        reader.pause();
        // ALLOW_BOOKMARKS was false, so pausing starts no bookmark service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void refusedAndBrokenDownloadsAreRemoved() {
        // 1002 is paid and not bought: the server refuses it
        DownloadManga.startDownload(app, false, "1002");
        // page 5 of 1001 cannot be saved: the download breaks off after pages 0-4
        assertTrue(pageFile("1001", 5).mkdirs());
        List<Integer> progress = progressOf("1001");
        DownloadManga.startDownload(app, false, "1001");
        // nor can the last page of 2002: the download is not complete without it
        assertTrue(pageFile("2002", 5).mkdirs());
        DownloadManga.startDownload(app, false, "2002");
        // All three downloads run during this single settle.
        Device.settle(60000);
        // Only pages 0 to 4 of 1001 reported progress before the failure.
        assertEquals(Arrays.asList(0, 12, 25, 37, 50), progress);
        for (String id : new String[] {"1001", "1002", "2002"}) {
            assertEquals(Arrays.asList(0L, 0L, 0L, 0L), row(id));
            assertFalse(new File(StorageUtils.getMangaDirPath(app, id)).exists());
        }
        // None of the three downloads finished, so none posts a completion notification.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void withoutWritableStorageTheDownloadButtonOnlyShowsTheMessage() {
        // Read-only media counts as storage that cannot be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        MangaDetailActivity detail = detail("1001").get();
        button(detail).performClick();
        assertTrue(Device.visibleText(detail).contains(app.getString(R.string.external_storage_not_available_message)));
        // No download service is started.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(Arrays.asList(0L, 0L, 0L, 0L), row("1001"));
    }

    /** Downloads through the detail's button, taps Read and leaves the detail as the reader opens. */
    private Intent downloadAndRead(String id) {
        ActivityController<MangaDetailActivity> detail = detail(id);
        button(detail.get()).performClick();
        Device.settle(30000);
        // The second click hits the Read button the finished download left behind.
        button(detail.get()).performClick();
        Device.settle(5000);
        // The detail is paused and stopped as the started reader would cover it; its started
        // intent is still queued on the shadow.
        detail.pause().stop();
        return shadowOf(detail.get()).getNextStartedActivity();
    }

    /**
     * Builds the detail for a catalogue id, passed as a long MANGA_ID extra, and settles so it can
     * load its row.
     */
    private ActivityController<MangaDetailActivity> detail(String id) {
        Intent intent = new Intent(app, MangaDetailActivity.class).putExtra("MANGA_ID", Long.parseLong(id));
        ActivityController<MangaDetailActivity> detail = Robolectric.buildActivity(MangaDetailActivity.class, intent).setup();
        Device.settle(5000);
        return detail;
    }

    private static Button button(Activity activity) {
        return activity.findViewById(R.id.buyButton);
    }

    private static View pageView(ViewPagerReader reader, int page) {
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            // Fragments with no view are pages the pager is not holding, so they are skipped.
            if (f.getArguments().getInt("virtual_page_num") == page && f.getView() != null) {
                return f.getView().findViewById(R.id.page_image_view);
            }
        }
        throw new AssertionError("page " + page + " not shown");
    }

    /** A tap at a point of the page (784 x 1145, as metadata.json measures it). */
    private static void tap(View view, float pageX, float pageY) {
        float[] m = new float[9];
        ((ImageView) view).getImageMatrix().getValues(m);
        // The fitted page is centred vertically, so the drawn height is the view height minus the
        // top and bottom margins (2 * translate Y); dividing by 1145 gives pixels per page unit.
        float scale = (view.getHeight() - 2 * m[Matrix.MTRANS_Y]) / 1145f;
        float x = m[Matrix.MTRANS_X] + pageX * scale;
        float y = m[Matrix.MTRANS_Y] + pageY * scale;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles the main looper 400 ms so that messages the tap posted with a delay run before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static float scale(View view) {
        float[] m = new float[9];
        ((ImageView) view).getImageMatrix().getValues(m);
        // Only the X scale is read, because zoom scales both axes.
        return m[Matrix.MSCALE_X];
    }

    /** Two fingers on the view's vertical center line, moved apart in ten steps. */
    private static void pinch(View view, float fromSpan, float toSpan) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        long t = SystemClock.uptimeMillis();
        // Step -1 puts the first finger down, step 0 the second at fromSpan, steps 1 to 10 move
        // them, and step 11 lifts the second; with 200 to 300, step 3 gives 200 + 100 * 3 / 10 =
        // 230.
        for (int i = -1; i <= 11; i++) {
            float span = fromSpan + (toSpan - fromSpan) * Math.max(0, Math.min(i, 10)) / 10;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = at[1].x = view.getWidth() / 2f;
            at[0].y = view.getHeight() / 2f - span / 2;
            at[1].y = view.getHeight() / 2f + span / 2;
            // The pointer index shifted into the action marks finger 1 as the one going down or
            // up.
            int action = i < 0 ? MotionEvent.ACTION_DOWN : i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : i > 10 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Events are 20 ms apart from the down time, and the first carries only one pointer.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (i + 1), action, i < 0 ? 1 : 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    private static String label(Activity reader) {
        return ((TextView) reader.findViewById(R.id.page_label)).getText().toString();
    }

    /**
     * Joins the reader extras in one line; most defaults differ from the values expected for 1001,
     * so a missing extra changes the string, and NEXT_UP is read untyped so that any type prints.
     */
    private static String extras(Intent i) {
        return i.getStringExtra("id") + " " + i.getIntExtra("numpages", -1) + " " + i.getBooleanExtra("RTL", false) + " "
                + i.getBooleanExtra("REMOTE", true) + " " + i.getBooleanExtra("SUBSCRIPTION_MANGA", true) + " " + i.getStringExtra("SERIES_TITLE")
                + " " + i.getExtras().get("NEXT_UP") + " " + i.getBooleanExtra("ALLOW_BOOKMARKS", false) + " " + i.getBooleanExtra("SKIP_FIRST_PAGE", false);
    }

    /**
     * Collects every progress value broadcast for one manga, in arrival order, into a list the
     * caller keeps.
     */
    private List<Integer> progressOf(String id) {
        final List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("progress", -1));
            }
        }, new IntentFilter("downloaded_page_for_manga_" + id));
        return progress;
    }

    /**
     * Writes pending_action straight into the provider row to fake a download state.
     */
    private void pending(String id, int action) {
        ContentValues values = new ContentValues();
        values.put("pending_action", action);
        app.getContentResolver().update(IxlaTorMetadataProvider.mangaUri, values, "id = ?", new String[] {id});
    }

    /** downloaded, pending_action, volume_size, blank_first_page */
    private List<Long> row(String id) {
        try (Cursor c = app.getContentResolver().query(IxlaTorMetadataProvider.mangaUri,
                new String[] {"downloaded", "pending_action", "volume_size", "blank_first_page"}, "id = ?", new String[] {id}, null)) {
            assertTrue(c.moveToFirst());
            return Arrays.asList(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3));
        }
    }

    /** Where PageCache keeps a page, and how it encrypts it (page 0 stays plain). */
    private File pageFile(String id, int n) {
        // The name hashes device id + manga id + page, so it can contain a minus sign; it has to
        // match PageCache's name for the lookups to hit.
        return new File(StorageUtils.getMangaDirPath(app, id), ".page" + (PageCache.getDeviceId(app) + id + n).hashCode() + ".crypt");
    }

    private byte[] readPage(String id, int n, File file) throws IOException {
        InputStream in = new FileInputStream(file);
        // Page 0 is stored plain, and other pages are decrypted with a key made from a fixed
        // prefix, the device id, the manga id and the page number.
        return read(n == 0 ? in : new CipherInputStream(in, PbeCipher.createDecryptor("viztoken" + PageCache.getDeviceId(app) + id + n)));
    }

    private static byte[] servedPage(String id, int n) throws Exception {
        // The server first returns a URL for the page, and its bytes are then read from that URL.
        String url = post("/manga/get_manga_url", "manga_id=" + id + "&page=" + n).getString("data");
        return read(new URL(url).openStream());
    }

    /** A fresh account, signed in as the login service leaves it: {token, user_id}. */
    private String[] signIn() throws Exception {
        // The nanoTime suffix gives each run a new login, so account creation never meets an
        // existing name.
        String login = "t4r" + Long.toHexString(System.nanoTime());
        post("/manga/try_create_account", "login=" + login + "&pass=secret12&pass2=secret12&email=" + login + "@example.com&fname=T&lname=Four&terms=yes");
        JSONObject r = post("/manga/try_manga_login", "login=" + login + "&pass=secret12");
        String[] auth = {r.getString("trust_user_id_token"), r.getString("user_id")};
        // The preference names must match what the app reads, and commit writes them synchronously
        // before the reader starts.
        app.getSharedPreferences("AUTH_PREFRENCES", Context.MODE_PRIVATE).edit()
                .putString("trust_user_id_token", auth[0]).putString("user_id", auth[1]).commit();
        return auth;
    }

    private static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The reply body is parsed as a JSON object, and HTTP errors throw from getInputStream.
        return new JSONObject(new String(read(c.getInputStream()), StandardCharsets.UTF_8));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies until read returns -1, and then closes the input stream.
        for (int len; (len = in.read(buf)) >= 0; ) {
            out.write(buf, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
