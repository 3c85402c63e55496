/*
 * Drives the BUY button of volume 1002's detail screen through the app's prerequisite checks and
 * the billing flow on the simulated phone. Each scenario opens the store first so the catalogue
 * loads, then opens the detail activity for id 1002. After a click, Device.settle runs started
 * services and plays the buy screen for each new buy intent. Results are read back from the
 * provider's manga rows through row. signIn creates and logs in an account on the shop server, so
 * the credentials the app stores come from the server.
 */
package com.ixlator.android.vizmangalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Button;

import com.android.vending.billing.BillingStandInService;
import com.ixlator.android.vizmangalib.activities.LoginActivity;
import com.ixlator.android.vizmangalib.activities.MangaDetailActivity;
import com.ixlator.android.vizmangalib.activities.RegisterActivity;
import com.ixlator.android.vizmangalib.activities.StoreActivity;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

/** Buying volume 1002 through the detail screen's BUY button, with the device's Play Store and without it. */
@RunWith(Device.Runner.class)
public class BuyingTest {
    /**
     * Product id given price details below; the checks expect its price to end up in row 1002.
     */
    private static final String SKU = "com.ixlator.manga.moonlitblade.vol2";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppHelper.setAppMode(0); // a fresh start: the store loads the catalogue
    }

    @Test
    public void prerequisitesShowTheFirstFailingDialog() {
        // Signed out, with the network up and storage not yet set mounted, so the clicks below
        // reveal each failing check in turn: connection, storage, sign-in.
        Activity detail = openDetail();
        Button buy = detail.findViewById(R.id.buyButton);
        assertEquals("$9.99", buy.getText().toString());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the no-connection check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(buy.isShown());
        buy.performClick();
        assertTrue(Device.visibleText(detail).contains("No Connection"));

        shadowOf(cm).setActiveNetworkInfo(online);
        buy.performClick();
        // Storage has not been set mounted yet, so once the network is back the storage message is
        // the first failure.
        assertTrue(Device.visibleText(detail).contains(detail.getString(R.string.external_storage_not_available_message)));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        buy.performClick();
        // Taken right after the click because each click shows a new dialog, and the latest one is
        // the sign-in prompt.
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Device.visibleText(detail).contains(detail.getString(R.string.do_you_want_to_sign_in_or_register_now)));
        signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button leads to login, and below, the neutral button leads to registration.
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        buy.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(RegisterActivity.class.getName(), nextActivity().getComponent().getClassName());
        buy.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button starts nothing; nextActivity already consumed the two earlier
        // starts, so null here shows none was added.
        assertNull(nextActivity());

        // A row without a product id stops before the storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ContentValues noProduct = new ContentValues();
        noProduct.putNull("android_product_id");
        // Clears the product id of row 1002 only; notifyChange tells the detail screen's observers
        // to reload, and settle waits for that reload.
        app.getContentResolver().update(IxlaTorMetadataProvider.mangaUri, noProduct, "id = ?", new String[]{"1002"});
        app.getContentResolver().notifyChange(IxlaTorMetadataProvider.mangaUri, null);
        Device.settle(5000);
        buy.performClick();
        assertTrue(Device.visibleText(detail).contains(detail.getString(R.string.invalid_product_id)));
    }

    @Test
    public void signedInWithoutPlayStoreBillingIsNotAvailable() throws Exception {
        // Signed in with storage mounted, so billing is the only prerequisite left that can fail.
        signIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the Play Store's billing service removed there is nothing to bind, which the screen
        // reports as billing not available.
        shadowOf(app.getPackageManager()).removeService(new ComponentName("com.android.vending", BillingStandInService.class.getName()));
        Activity detail = openDetail();
        detail.findViewById(R.id.buyButton).performClick();
        assertTrue(Device.visibleText(detail).contains(detail.getString(R.string.billing_not_available_message)));
        // No buy intent was launched.
        assertNull(shadowOf(detail).getLastIntentSenderRequest());
    }

    @Test
    public void standInOwnedPricesUnpaidAndPaid() throws Exception {
        // The user id goes into the owned purchase's payload so that it names the signed-in
        // account.
        String userId = signIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Price and currency code that the billing service reports for the SKU.
        BillingStandInService.setSkuDetails(SKU, "$7.49", "USD");
        // Owned in the Play Store but not stored by the app: verified once billing is set up.
        BillingStandInService.addOwnedPurchase("com.ixlator.manga.starharbor.vol1", "inapp", "{\"productType\":0, \"userId\":" + userId + "}");

        // The Play Store's SKU details are written into the rows and publish them.
        Activity store = Robolectric.buildActivity(StoreActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Long bound, because the store runs its catalogue loads and billing setup through
        // services.
        Device.settle(20000);
        // row joins these as price|published|purchased: the store price replaced the row's own,
        // and the row is published but not bought.
        assertEquals("$7.49|1|0", row("1002", "price", "published", "purchased"));
        assertEquals("$6.99|1", row("1102", "price", "published"));
        // The purchase owned in the Play Store is expected to end up in row 1201 as purchased but
        // not yet downloaded.
        assertEquals("1|0", row("1201", "purchased", "downloaded"));
        // The currency code is kept in the app's preferences file, under the name as spelled.
        assertEquals("USD", app.getSharedPreferences("AUTH_PREFRENCES", 0).getString("price_currency_code", null));

        Activity detail = Robolectric.buildActivity(MangaDetailActivity.class,
                new Intent(store, MangaDetailActivity.class).putExtra("MANGA_ID", 1002L)).setup().get();
        Device.settle(10000);
        Button buy = detail.findViewById(R.id.buyButton);
        assertTrue(buy.isShown());
        assertEquals("$7.49", buy.getText().toString());

        // Unpaid: the device's buy screen ends cancelled, nothing is verified or marked.
        buy.performClick();
        // The click started a buy intent; settle below hands it to BuyActivity and returns that
        // screen's result to the detail screen.
        assertNotNull(shadowOf(detail).getLastIntentSenderRequest());
        Device.settle(5000);
        // A cancelled result leaves purchased, pending_action and downloaded all at zero.
        assertEquals("0|0|0", row("1002", "purchased", "pending_action", "downloaded"));

        // Paid: the receipt is verified by the server, the row is marked purchased and its download runs.
        BillingStandInService.setPaid(true);
        // Clicking again records another buy request for settle to play, now with payment.
        buy.performClick();
        // Long wait that covers server verification and the download service.
        Device.settle(30000);
        assertEquals("1|1", row("1002", "purchased", "downloaded"));
    }

    /**
     * Opens the store first so the catalogue is in the provider before the detail activity reads
     * row 1002; fails if the screen has no buy button.
     */
    private Activity openDetail() {
        Activity store = Robolectric.buildActivity(StoreActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Device.settle(20000);
        // As the promo for volume 1002 opens it.
        Activity detail = Robolectric.buildActivity(MangaDetailActivity.class,
                new Intent(store, MangaDetailActivity.class).putExtra("MANGA_ID", 1002L)).setup().get();
        Device.settle(10000);
        assertNotNull(detail.findViewById(R.id.buyButton));
        return detail;
    }

    /**
     * Idles the main looper so posted starts happen, then pops the oldest start the application
     * recorded, or null when none is left.
     */
    private Intent nextActivity() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Reads the given columns of one manga row and joins them with bars, for example price and
     * published giving $7.49|1. A null column is appended as the text null, and a missing row
     * fails the test.
     */
    private String row(String id, String... columns) {
        try (Cursor c = app.getContentResolver().query(IxlaTorMetadataProvider.mangaUri, columns, "id = ?", new String[]{id}, null)) {
            assertTrue(c.moveToFirst());
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                b.append(i > 0 ? "|" : "").append(c.getString(i));
            }
            return b.toString();
        }
    }

    /** Signs in a fresh account created on the server, as the login service stores it. */
    private String signIn() throws Exception {
        // A random eight-character suffix gives a new login each run, so account creation does not
        // collide with earlier runs.
        String login = "t7" + UUID.randomUUID().toString().substring(0, 8);
        String created = post("/manga/try_create_account", "login=" + login + "&pass=secret12&pass2=secret12&email=" + login
                + "@example.com&fname=Test&lname=Buyer&terms=yes");
        // The server's reply serves as the failure message.
        assertTrue(created, created.contains("\"created\":1"));
        JSONObject r = new JSONObject(post("/manga/try_manga_login", "login=" + login + "&pass=secret12"));
        // commit writes synchronously, so the credentials are in place before any activity is
        // built.
        app.getSharedPreferences("AUTH_PREFRENCES", Context.MODE_PRIVATE).edit().putString("login", r.getString("login"))
                .putString("trust_user_id_token", r.getString("trust_user_id_token")).putString("user_id", r.getString("user_id"))
                .putString("session_id", r.getString("session_id")).commit();
        return r.getString("user_id");
    }

    /**
     * POSTs a form body to the shop server and returns the whole reply. setDoOutput switches
     * HttpURLConnection to POST, and the \A delimiter makes next read to the end of the stream; an
     * empty reply throws.
     */
    private static String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.mangastore.example" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.next();
        }
    }
}
