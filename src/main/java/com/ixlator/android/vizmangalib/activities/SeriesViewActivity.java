/*
 * Shows one series in portrait only. On create, the activity closes itself in landscape; otherwise
 * it inflates a layout that holds the series fragment. It then tells that fragment which series to
 * load, using either the "SERIES_ID" or the "SERIES_ROW_ID" intent extra. Its options menu opens
 * the store, account or settings screen.
 */
package com.ixlator.android.vizmangalib.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.fragments.SeriesViewFragment;

public class SeriesViewActivity extends BillingActivity {
    private static final String TAG = SeriesViewActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not end onCreate, so the return is needed to skip setting the layout and
        // loading a series for an activity that is already closing.
        if (AppHelper.getScreenOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
            return;
        }

        setContentView(AppResources.LayoutRes.series_view_fragment);

        Intent intent = getIntent();

        // The fragment comes from the layout just inflated, so it can only be found after
        // setContentView.
        SeriesViewFragment fragment = (SeriesViewFragment) getSupportFragmentManager().findFragmentById(
                AppResources.IdRes.series_view_fragment);

        // "SERIES_ID" wins when both extras are present. With neither, no load call is made, and
        // the fragment shows whatever it does by default.
        if (intent.hasExtra("SERIES_ID")) {
            long seriesId = intent.getLongExtra("SERIES_ID", -1L);
            fragment.loadSeriesByIdColumn(seriesId);
        } else if (intent.hasExtra("SERIES_ROW_ID")) {
            long seriesRowId = intent.getLongExtra("SERIES_ROW_ID", -1L);
            fragment.loadSeriesByPath(seriesRowId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.series_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();

        if (itemId == AppResources.IdRes.store_menu_item) {
            startActivity(new Intent(this, StoreActivity.class));
        } else if (itemId == AppResources.IdRes.account_menu_item) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (itemId == AppResources.IdRes.settings_menu_item) {
            startActivity(new Intent(this, SettingsListActivity.class));
        } else {
            // Items not matched above go to the superclass, and its result is returned as is.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
