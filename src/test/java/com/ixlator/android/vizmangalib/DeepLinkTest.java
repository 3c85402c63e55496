/*
 * Checks how the store activity routes its launch intent. Each launch intent is run through setup,
 * and the activity the store then started is compared by class and extra. A vizmangaapp link with
 * manga_id or series_id opens the detail or series screen with that id as a long. An apns_url
 * extra opens the web view with the same value as url, and a plain launch opens nothing.
 */
package com.ixlator.android.vizmangalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.ixlator.android.vizmangalib.activities.MangaDetailActivity;
import com.ixlator.android.vizmangalib.activities.SeriesViewActivity;
import com.ixlator.android.vizmangalib.activities.StoreActivity;
import com.ixlator.android.vizmangalib.activities.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A link the launcher is started with opens the screen it names. */
@RunWith(Device.Runner.class)
public class DeepLinkTest {

    /**
     * There is no settling here: the store must start the next screen during setup itself, and
     * null means it started none.
     */
    private static Intent next(Intent launch) {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, launch).setup().get();
        return shadowOf(store).getNextStartedActivity();
    }

    @Test
    public void launchLinksOpenMangaSeriesOrWebPage() {
        Intent manga = next(new Intent(Intent.ACTION_VIEW, Uri.parse("vizmangaapp://?manga_id=1001")));
        assertEquals(MangaDetailActivity.class.getName(), manga.getComponent().getClassName());
        // The id comes from the link's query text, yet it is read back as a long.
        assertEquals(1001L, manga.getLongExtra("MANGA_ID", -1));

        Intent series = next(new Intent(Intent.ACTION_VIEW, Uri.parse("vizmangaapp://?series_id=1")));
        assertEquals(SeriesViewActivity.class.getName(), series.getComponent().getClassName());
        assertEquals(1L, series.getLongExtra("SERIES_ID", -1));

        String page = "https://api.mangastore.example/news/1.html";
        Intent web = next(new Intent(Intent.ACTION_MAIN).putExtra("apns_url", page));
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra("url"));

        assertNull(next(new Intent(Intent.ACTION_MAIN)));
    }
}
