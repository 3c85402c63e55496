package com.ixlator.android.vizmangalib.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.ixlator.android.vizmangalib.Device;
import com.ixlator.android.vizmangalib.MangaIssue;
import com.ixlator.android.vizmangalib.services.RefreshIxlaTorMetadata;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The tables' mapping of server JSON and their merge with local state. */
@RunWith(Device.Runner.class)
public class TablesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private static final List<String> REQUIRED = Arrays.asList("id", "price", "title", "thumburl", "thumb", "series_title", "url",
            "imprint_title", "author", "rating", "store_url", "publication_date", "manga_series_common_id");

    private static JSONObject manga(int id, String kind, int number, String price, Object product) throws Exception {
        return new JSONObject().put("id", id).put("title", "T" + id).put("price", price).put("thumburl", "https://h/" + id + ".jpg")
                .put("thumb", id + ".jpg").put("series_title", "S").put("url", "u").put("imprint_title", "I").put("author", "A")
                .put("rating", "T").put("store_url", "s").put("publication_date", "2020-01-01").put("manga_series_common_id", 101)
                .put(kind, number).put("free", "0.00".equals(price)).put("published", true).put("android_product_id", product);
    }

    private static JSONObject answer(String key, JSONObject... items) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject item : items) {
            data.put(new JSONObject().put(key, item));
        }
        return new JSONObject().put("ok", 1).put("data", data);
    }

    /** The given columns of each row, ':'-joined, ordered by id. */
    private List<String> rows(Uri uri, String... cols) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(uri, cols, null, null, "id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(String.valueOf(c.getString(0)));
                for (int i = 1; i < cols.length; i++) {
                    row.append(':').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private void set(String id, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        resolver.update(IxlaTorMetadataProvider.mangaUri, values, "id = ?", new String[]{id});
    }

    @Test
    public void mangaValuesMapChapterAndVolumeFieldsAndNeedEveryRequiredKey() throws Exception {
        long expires = 1_700_100_000L;
        JSONObject chapter = manga(2002, "chapter", 2, "null", JSONObject.NULL)
                .put("epoch_pub_date", 1_700_000_000L).put("epoch_exp_date", expires).put("featured", JSONObject.NULL);
        ContentValues c = MangaTable.buildMangaValues(chapter);
        assertEquals(Arrays.asList(true, 2, null, "$X.XX", null, false, 1_700_000_000L),
                Arrays.asList(c.getAsBoolean("is_chapter"), c.getAsInteger("chapter"), c.get("volume"), c.getAsString("price"),
                        c.getAsString("android_product_id"), c.getAsBoolean("featured"), c.getAsLong("epoch_pub_date")));
        // a chapter stays readable to the end of its last local day
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(c.getAsLong("epoch_exp_date") * 1000);
        Calendar given = Calendar.getInstance();
        given.setTimeInMillis(expires * 1000);
        assertEquals(Arrays.asList(given.get(Calendar.DAY_OF_YEAR), 23, 59, 59),
                Arrays.asList(end.get(Calendar.DAY_OF_YEAR), end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), end.get(Calendar.SECOND)));

        // a sale price the server leaves null is no sale price
        ContentValues v = MangaTable.buildMangaValues(manga(1002, "volume", 2, "9.99", "com.x.vol2").put("web_sale_price", JSONObject.NULL));
        assertEquals(Arrays.asList(false, 2, null, "$9.99", "com.x.vol2", null), Arrays.asList(v.getAsBoolean("is_chapter"),
                v.getAsInteger("volume"), v.get("chapter"), v.getAsString("price"), v.getAsString("android_product_id"), v.get("epoch_exp_date")));

        for (String key : REQUIRED) {
            JSONObject missing = manga(1001, "volume", 1, "0.00", JSONObject.NULL);
            missing.remove(key);
            assertNull(key, MangaTable.buildMangaValues(missing));
        }
    }

    @Test
    public void storeInitResyncKeepsLocalStateAndSkipsABadItem() throws Exception {
        MangaTable.syncManga(context, answer("manga", manga(1001, "volume", 1, "0.00", JSONObject.NULL),
                manga(1002, "volume", 2, "9.99", "com.x.vol2"), manga(2002, "chapter", 2, "0.00", JSONObject.NULL)), MangaTable.MangaSyncType.STORE_INIT);
        // a paid volume with a product id waits unpublished for its store price
        assertEquals(Arrays.asList("1001:1", "1002:0", "2002:1"), rows(IxlaTorMetadataProvider.mangaUri, "id", "published"));

        set("1002", "purchased", 1);
        set("1001", "downloaded", 1);
        set("1001", "volume_size", 1234);
        set("2002", "pending_action", 1);
        ContentValues gone = new ContentValues();
        gone.put("id", 3001);
        resolver.insert(IxlaTorMetadataProvider.mangaUri, gone);
        gone.put("id", 3002);
        gone.put("downloaded", true);
        resolver.insert(IxlaTorMetadataProvider.mangaUri, gone);

        JSONObject newer = answer("manga", manga(1001, "volume", 1, "0.00", JSONObject.NULL).put("title", "New 1001"),
                manga(1002, "volume", 2, "9.99", "com.x.vol2").put("title", "New 1002"), manga(2002, "chapter", 2, "0.00", JSONObject.NULL).put("title", "New 2002"));
        MangaTable.syncManga(context, newer, MangaTable.MangaSyncType.STORE_INIT);
        String[] cols = {"id", "title", "purchased", "downloaded", "pending_action", "volume_size"};
        List<String> expected = Arrays.asList("1001:New 1001:0:1:0:1234", "1002:New 1002:1:0:0:0", "2002:New 2002:0:0:1:0", "3002:null:0:1:0:0");
        assertEquals(expected, rows(IxlaTorMetadataProvider.mangaUri, cols));

        // other sync types only add or replace their items
        MangaTable.syncManga(context, answer("manga", manga(1101, "volume", 1, "6.99", "com.x.pl1")), MangaTable.MangaSyncType.SERIES);
        assertEquals(5, rows(IxlaTorMetadataProvider.mangaUri, "id").size());

        JSONObject broken = manga(1201, "volume", 1, "9.99", "com.x.sh1");
        broken.remove("title");
        MangaTable.syncManga(context, answer("manga", broken, manga(1001, "volume", 1, "0.00", JSONObject.NULL)), MangaTable.MangaSyncType.STORE_INIT);
        assertEquals(Arrays.asList("1001:T1001", "2002:New 2002", "3002:null"), rows(IxlaTorMetadataProvider.mangaUri, "id", "title"));

        // a row that names no next issue reads as none, not as issue 0
        ContentValues last = new ContentValues();
        last.put("id", 3003);
        last.put("issue_date", 1);
        last.put("series_title", "S");
        last.put("title", "T3003");
        last.putNull("next_manga_common_id");
        resolver.insert(IxlaTorMetadataProvider.subscriptionMangaUri, last);
        try (Cursor c = resolver.query(IxlaTorMetadataProvider.subscriptionMangaUri, MangaIssue.SHORT_COLUMNS, "id = ?", new String[]{"3003"}, null)) {
            assertTrue(c.moveToFirst());
            assertNull(MangaIssue.fromShortCursor(context, c).getNextMangaCommonId());
        }
    }

    @Test
    public void seriesSyncStoresRtlAndRefreshesEachSeriesAndPromosAreReplaced() throws Exception {
        JSONObject[] series = new JSONObject[2];
        for (int i = 0; i < 2; i++) {
            series[i] = new JSONObject().put("id", 101 + i).put("title", i == 0 ? "Moonlit Blade" : "Paper Lanterns").put("synopsis", "s")
                    .put("keyart", "k").put("keyart_url", "https://h/k").put("imprint_title", "I").put("published", true).put("rating", "T")
                    .put("show_volume", 1 - i).put("can_subscribe", false).put("rtl", 1 - i);
        }
        SeriesTable.syncSeries(context, answer("manga_series", series));
        assertEquals(Arrays.asList("101:Moonlit Blade:1", "102:Paper Lanterns:0"), rows(IxlaTorMetadataProvider.seriesUri, "id", "title", "show_volume"));
        SharedPreferences rtl = context.getSharedPreferences("SERIES_RTL", Context.MODE_PRIVATE);
        assertTrue(rtl.getBoolean("Moonlit Blade", false));
        assertFalse(rtl.getBoolean("Paper Lanterns", true));
        for (String id : new String[]{"101", "102"}) {
            Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(RefreshIxlaTorMetadata.class.getName() + ":" + id, refresh.getComponent().getClassName() + ":" + refresh.getStringExtra(RefreshIxlaTorMetadata.SERIES_ID));
        }
        SeriesTable.syncSeries(context, answer("manga_series", series[1]));
        assertEquals(Arrays.asList("102"), rows(IxlaTorMetadataProvider.seriesUri, "id"));

        JSONObject promo = new JSONObject().put("id", 1).put("link_type", "external").put("link_type_id", "0").put("promo_type", "big")
                .put("imgurl", "https://h/p1.jpg").put("location", "FEATURED").put("external_link", "https://h/news/1.html").put("startdate", "2020-01-01");
        PromoTable.syncPromos(context, answer("mangapromos", promo, new JSONObject(promo.toString()).put("id", 2).put("link_type", "manga").put("link_type_id", "1002")));
        assertEquals(Arrays.asList("1:external:0:https://h/news/1.html", "2:manga:1002:https://h/news/1.html"),
                rows(IxlaTorMetadataProvider.promoUri, "id", "link_type", "link_type_id", "external_link"));
        PromoTable.syncPromos(context, answer("mangapromos", new JSONObject(promo.toString()).put("id", 3)));
        assertEquals(Arrays.asList("3"), rows(IxlaTorMetadataProvider.promoUri, "id"));
        JSONObject good = new JSONObject(promo.toString()).put("id", 4);
        promo.remove("imgurl");
        PromoTable.syncPromos(context, answer("mangapromos", promo, good));
        assertEquals(Arrays.asList("4"), rows(IxlaTorMetadataProvider.promoUri, "id"));
    }
}
