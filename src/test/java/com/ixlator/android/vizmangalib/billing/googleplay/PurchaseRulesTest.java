/*
 * Checks purchase handling in ServerBasedSecurity and PurchaseInfo without any billing connection.
 * It covers how purchase-state codes map, and that a payload written by toJson reads back. It also
 * checks that requestVerification starts the verification service only for the signed-in owner's
 * JSON payload, and which ModifyDatabase changes dispatchPurchase starts for each kind and state.
 * Services started on the application are read back in start order through the shadow, so each
 * assertion consumes the next started intent.
 */
package com.ixlator.android.vizmangalib.billing.googleplay;

import static com.ixlator.android.vizmangalib.billing.googleplay.ServerBasedSecurity.PurchaseState.CANCELED;
import static com.ixlator.android.vizmangalib.billing.googleplay.ServerBasedSecurity.PurchaseState.PURCHASED;
import static com.ixlator.android.vizmangalib.billing.googleplay.ServerBasedSecurity.PurchaseState.REFUNDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.ixlator.android.vizmangalib.Device;
import com.ixlator.android.vizmangalib.billing.ProductKind;
import com.ixlator.android.vizmangalib.billing.PurchaseInfo;
import com.ixlator.android.vizmangalib.services.ModifyDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

/** The rules purchases rest on: purchase states, the payload's JSON and owner, and what each verified order's kind changes. */
@RunWith(Device.Runner.class)
public class PurchaseRulesTest {
    /**
     * One application is used for preferences, for starting services and for reading the started
     * services back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void purchaseStateCodes() {
        // Codes 0, 1 and 2 map to PURCHASED, CANCELED and REFUNDED. Both 3 and -1 map to CANCELED.
        assertEquals(Arrays.asList(PURCHASED, CANCELED, REFUNDED, CANCELED, CANCELED), Arrays.asList(
                ServerBasedSecurity.PurchaseState.fromCode(0), ServerBasedSecurity.PurchaseState.fromCode(1),
                ServerBasedSecurity.PurchaseState.fromCode(2), ServerBasedSecurity.PurchaseState.fromCode(3),
                ServerBasedSecurity.PurchaseState.fromCode(-1)));
    }

    @Test
    public void payloadRoundTripAndOnlyTheOwnersReceiptIsSent() throws Exception {
        // SubscriptionMangaSeries has ordinal 2, which reads back as product type 2 together with
        // user id 5001.
        PurchaseInfo info = PurchaseInfo.fromJson(PurchaseInfo.toJson(ProductKind.SubscriptionMangaSeries.ordinal(), "5001", "$9.99", "USD", "Moonlit Blade"));
        assertEquals(2, info.getProductType());
        assertEquals("5001", info.getUserId());
        // An empty currency and an empty title still let the user id read back.
        assertEquals("5001", PurchaseInfo.fromJson(PurchaseInfo.toJson(0, "5001", "$1", "", "")).getUserId());

        Purchase mine = purchase(PurchaseInfo.toJson(0, "5001", "$9.99", "USD", "Moonlit Blade"));
        // No user_id is stored yet, so even the owner's purchase is not sent.
        assertFalse(ServerBasedSecurity.requestVerification(app, mine, false, true)); // signed out
        // commit writes user_id 5001 at once, so the calls below see a signed-in owner.
        app.getSharedPreferences("AUTH_PREFRENCES", 0).edit().putString("user_id", "5001").commit();
        assertFalse(ServerBasedSecurity.requestVerification(app, purchase(PurchaseInfo.toJson(0, "5002", "$9.99", "USD", "x")), false, true));
        assertFalse(ServerBasedSecurity.requestVerification(app, purchase("not json"), false, true));
        assertNull(shadowOf(app).getNextStartedService());
        // The owner's purchase is sent with refresh true and download false, and the call returns
        // true.
        assertTrue(ServerBasedSecurity.requestVerification(app, mine, true, false));
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(ServerBasedSecurity.class.getName(), sent.getComponent().getClassName());
        // Joins signed data, signature and both flags with "|" so that one comparison checks all
        // four extras. Each getBooleanExtra default is the opposite of the value sent, so a
        // missing extra fails the comparison.
        assertEquals(mine.getSignedData() + "|sig|true|false", sent.getStringExtra("signed_data") + "|" + sent.getStringExtra("signature")
                + "|" + sent.getBooleanExtra("refresh_purchased", false) + "|" + sent.getBooleanExtra("start_download", true));
    }

    @Test
    public void verifiedOrderKindsChangeTheirOwnRows() {
        // External storage is mounted, and the purchased volume below then starts DownloadManga
        // after its two row changes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A purchased volume sets purchased to 1 by product id, then pending_action to 1 by id,
        // then starts the download.
        dispatch(PURCHASED, ProductKind.MangaVolume, true);
        assertEquals("manga|android_product_id = ? |[purchased]|[1]", nextChange());
        assertEquals("manga|id = ? |[pending_action]|[1]", nextChange());
        assertEquals("com.ixlator.android.vizmangalib.services.DownloadManga", shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Canceling the volume sets purchased back to 0 and starts no download.
        dispatch(CANCELED, ProductKind.MangaVolume, true);
        assertEquals("manga|android_product_id = ? |[purchased]|[0]", nextChange());
        dispatch(PURCHASED, ProductKind.SubscriptionMangaVolume, false);
        assertEquals("subscription_manga|android_product_id = ? |[entitled]|[1]", nextChange());
        dispatch(PURCHASED, ProductKind.SubscriptionMangaSeries, true);
        // A series subscription writes the record's 100 and 200 into valid_from and valid_to; the
        // refund after it writes 0 to both.
        assertEquals("subscription_series|subscription_android_product_id = ? |[valid_from, valid_to]|[100, 200]", nextChange());
        dispatch(REFUNDED, ProductKind.SubscriptionMangaSeries, true);
        assertEquals("subscription_series|subscription_android_product_id = ? |[valid_from, valid_to]|[0, 0]", nextChange());
        // No further service was started beyond those already read.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Every record shares the same sku, order, JSON and numbers; only the state, the kind and the
     * download flag vary between calls.
     */
    private void dispatch(ServerBasedSecurity.PurchaseState state, ProductKind kind, boolean startDownload) {
        ServerBasedSecurity.dispatchPurchase(app, new ServerBasedSecurity.PurchaseRecord(state, null, "sku.1", "order-1",
                1L, "{}", kind, 100L, 200L, "1002"), startDownload);
    }

    /**
     * Takes the next started service, requires it to be ModifyDatabase, and flattens it as
     * table|selection|columns|values. The table is the last path segment of the URI.
     */
    private String nextChange() {
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(ModifyDatabase.class.getName(), i.getComponent().getClassName());
        String uri = i.getStringExtra(ModifyDatabase.EXTRA_URI);
        return uri.substring(uri.lastIndexOf('/') + 1) + "|" + i.getStringExtra(ModifyDatabase.EXTRA_SELECTION) + "|"
                + Arrays.toString(i.getStringArrayExtra(ModifyDatabase.EXTRA_COLUMN_NAME)) + "|" + Arrays.toString(i.getStringArrayExtra(ModifyDatabase.EXTRA_NEW_VALUE));
    }

    /**
     * Wraps the payload as developerPayload in a purchase JSON with productId sku.1 and orderId
     * order-1, signed "sig".
     */
    private static Purchase purchase(String payload) throws Exception {
        return new Purchase(new JSONObject().put("productId", "sku.1").put("orderId", "order-1").put("developerPayload", payload).toString(), "sig");
    }
}
