/*
 * Checks two screens against a seeded device. First it writes a subscription issue row through the
 * metadata provider, and the detail screen, opened by that row's id, must show the row's fields
 * and title. Then the admin screen must show the device's secure Android ID. Clicking its
 * load-unpublished button must start the metadata refresh service with tag 6. Device.settle does
 * the waiting and Device.visibleText reads the on-screen text.
 */
package com.ixlator.android.vizmangalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Settings;

import com.ixlator.android.vizmangalib.activities.AdminActivity;
import com.ixlator.android.vizmangalib.activities.SubscriptionMangaDetailActivity;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;
import com.ixlator.android.vizmangalib.services.RefreshIxlaTorMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The subscription issue screen and the admin screen. */
@RunWith(Device.Runner.class)
public class AdminSubscriptionTest {
    @Test
    public void subscriptionDetailShowsStoredIssue() {
        ContentValues row = new ContentValues();
        // The id here must equal the long MANGA_ID extra passed below, or the screen finds no row.
        row.put("id", 9012);
        row.put("title", "Issue 12: Harbor Lights");
        row.put("issue_date", 1700000000L);
        // This is read from the app's resources, so the assertion below holds only while this
        // string reads Weekly Subscription.
        row.put("series_title", RuntimeEnvironment.getApplication().getString(R.string.subscription_series));
        row.put("author", "Ann Writer");
        row.put("description", "Twelve new chapters.");
        row.put("numpages", 42);
        row.put("price", "$4.99");
        row.put("android_product_id", "com.ixlator.manga.issue12");
        row.put("published", 1);
        row.put("thumburl", "https://api.mangastore.example/img/thumb/1001.jpg");
        RuntimeEnvironment.getApplication().getContentResolver().insert(IxlaTorMetadataProvider.subscriptionMangaUri, row);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscriptionMangaDetailActivity.class).putExtra("MANGA_ID", 9012L);
        SubscriptionMangaDetailActivity activity = Robolectric.buildActivity(SubscriptionMangaDetailActivity.class, intent).setup().get();
        // Lets the screen's loads finish: settle loops until 20 rounds in a row find no started
        // service or looper work, or until 5 seconds pass.
        Device.settle(5000);
        List<String> texts = Device.visibleText(activity);
        assertTrue(texts.toString(), texts.containsAll(List.of("Weekly Subscription", "Ann Writer", "42 Pages", "Twelve new chapters.", "$4.99")));
        assertEquals("Issue 12: Harbor Lights", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void adminShowsDeviceIdAndLoadsUnpublished() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5");
        Activity activity = Robolectric.buildActivity(AdminActivity.class).setup().get();
        assertTrue(Device.visibleText(activity).contains("a1b2c3d4e5"));

        // Drains the services the admin screen recorded while starting, so the next fetch returns
        // only what the click starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
        activity.findViewById(R.id.load_unpublished_button).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RefreshIxlaTorMetadata.class.getName(), started.getComponent().getClassName());
        // The -1 default makes a missing extra fail the check.
        assertEquals(6, started.getIntExtra(RefreshIxlaTorMetadata.METADATA_TAG, -1));
    }
}
