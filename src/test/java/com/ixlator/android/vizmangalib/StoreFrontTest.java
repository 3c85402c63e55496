/*
 * Launches StoreActivity with ACTION_MAIN, as a launcher would, and checks what the loaded store
 * front shows. The checks cover promo and cover images, the chapters and volumes rows, prices, a
 * recreated activity's state, and the dialog shown with no network. launch builds the activity
 * with setup and then settles for 20000 ms. covers and find walk the view tree to collect image
 * views, require each bitmap to have arrived, and reduce each URL to a folder/name key.
 */
package com.ixlator.android.vizmangalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.ixlator.android.vizmangalib.activities.StoreActivity;
import com.ixlator.android.vizmangalib.ui.VizRemoteImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launcher's store front, filled from the server through the app's own joins. */
@RunWith(Device.Runner.class)
@Config(qualifiers = "h900dp")
public class StoreFrontTest {

    @Before
    public void firstStart() {
        // The app mode is set before each test; each test builds its own activity afterwards.
        AppHelper.setAppMode(0);
    }

    private static StoreActivity launch() {
        // ACTION_MAIN is the intent the launcher sends.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Device.settle(20000);
        return store;
    }

    @Test
    public void launcherShowsPromosChaptersAndVolumesWithLoadedCovers() {
        StoreActivity store = launch();
        List<String> texts = Device.visibleText(store);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Free Chapters!", "2. The Gate", "3. Ash and Silver", "Volumes For Purchase")));
        // The whole joined text is searched, so "Last Lantern" must not appear in any visible
        // string.
        assertFalse(texts.toString(), texts.toString().contains("Last Lantern"));

        assertEquals(Arrays.asList("promo/1", "promo/2"), covers(store.findViewById(R.id.promos_viewflipper)));
        List<View> rows = new ArrayList<>();
        // find collects every RecyclerView under the window. Index 0 is the chapters row and index
        // 1 is the volumes row.
        find(store.getWindow().getDecorView(), RecyclerView.class, rows);
        assertEquals(2, rows.size());
        // readable and coming chapters by number, not the expired one; the free volume and those the Play Store priced
        assertEquals(Arrays.asList("thumb/2101", "thumb/2002", "thumb/2003"), covers(rows.get(0)));
        assertEquals(Arrays.asList("thumb/1001", "thumb/1101", "thumb/1201", "thumb/1002"), covers(rows.get(1)));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("$6.99", "$9.99")));

        // an image set without an id loads as well
        VizRemoteImageView image = new VizRemoteImageView(store);
        // Reuses the URL of the volumes row's first cover, with a null id and empty_manga as the
        // drawable. After loadImage and a settle, the image must report itself loaded.
        image.setImageIfChanged(null, ((VizRemoteImageView) rows.get(1).findViewById(R.id.manga_image)).getImageURL(), R.drawable.empty_manga);
        image.loadImage(null);
        Device.settle(3000);
        assertTrue(image.isLoaded());
    }

    @Test
    public void recreatedStoreKeepsItsSectionAndRecycledRowsShowTheirOwnCells() {
        // The controller is kept so that this same activity can later be recreated and have its
        // state saved.
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Device.settle(20000);
        // the store progress asked for with the app's context belongs to the current activity
        AppHelper.showStoreProgress(RuntimeEnvironment.getApplication());
        // The dialog's context is a ContextWrapper, and its base context must be the live activity
        // rather than the application passed in.
        assertSame(controller.get(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        AppHelper.dismissProgress();

        // the chapters row's view recycled for the volumes row shows the volumes
        ListView list = controller.get().findViewById(R.id.store_manga_list);
        // The list is wrapped in a HeaderViewListAdapter, so the store's own row adapter is the
        // wrapped one.
        Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<View> shown = new ArrayList<>();
        find(list, RecyclerView.class, shown);
        // Row 0's view is passed as convertView for row 1. The reused view's inner RecyclerView
        // must then hold the same adapter as the volumes row on screen.
        View row = rows.getView(1, rows.getView(0, null, list), list);
        assertSame(((RecyclerView) shown.get(1)).getAdapter(), ((RecyclerView) row.findViewById(R.id.store_manga_list)).getAdapter());

        // a rotation: the store comes back with its one section and saves its state again
        controller.recreate();
        Device.settle(5000);
        assertTrue(Device.visibleText(controller.get()).contains("Volumes For Purchase"));
        // After recreate, exactly one fragment is attached.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        // Saving state again after recreate must complete without throwing.
        controller.saveInstanceState(new Bundle());
        AppHelper.dismissProgress();
    }

    @Test
    public void withoutNetworkTheStartShowsTheNoConnectionDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed before launch, so the very first store load sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        StoreActivity store = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Connection", shadowOf(dialog).getTitle().toString());
        // The store activity stays open behind the dialog.
        assertFalse(store.isFinishing());
    }

    /** The cover each image view shows (the end of its URL), checking that its bitmap came in. */
    private static List<String> covers(View root) {
        List<View> images = new ArrayList<>();
        find(root, VizRemoteImageView.class, images);
        List<String> covers = new ArrayList<>();
        for (View view : images) {
            VizRemoteImageView image = (VizRemoteImageView) view;
            // Every image must be loaded and hold a BitmapDrawable; its URL is the failure
            // message.
            assertTrue(image.getImageURL(), image.isLoaded() && image.getDrawable() instanceof BitmapDrawable);
            // Example: a URL ending in thumb/2101.jpg loses ".jpg", is split on "/", and keeps its
            // last two parts, giving thumb/2101.
            String[] parts = image.getImageURL().replace(".jpg", "").split("/");
            covers.add(parts[parts.length - 2] + "/" + parts[parts.length - 1]);
        }
        return covers;
    }

    /**
     * Adds every view that is an instance of type, in depth-first order. The children of a
     * matching view are not searched, so views nested inside a match are not collected.
     */
    private static void find(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
