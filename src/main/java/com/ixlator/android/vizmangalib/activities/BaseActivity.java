/*
 * Every screen that extends it shows the up arrow unless it is its task's root, and passes its
 * launch intent to AppHelper.handleDeepLink on first creation. While resumed, the screen is
 * recorded as VizApp's current activity and AppHelper.initialize runs; on pause the record is
 * cleared and AppHelper.startRefreshTimer runs. The home item finishes the screen.
 */
package com.ixlator.android.vizmangalib.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.VizApp;

/**
 * The base of every screen: joins the app's helpers to the screen's life cycle.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar is null when the theme has none, so the check avoids a
        // NullPointerException.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(!isTaskRoot());
        }

        // savedInstanceState is null only on the first creation, so a recreated screen, for
        // example after rotation, does not handle the same deep link again.
        if (savedInstanceState == null) {
            AppHelper.handleDeepLink(this, getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((VizApp) getApplication()).setCurrentActivity(this);
        AppHelper.initialize(this);
    }

    @Override
    protected void onPause() {
        // Cleared only when the record still points to this activity, so an activity recorded by
        // someone else is left in place.
        if (((VizApp) getApplication()).getCurrentActivity() == this) {
            ((VizApp) getApplication()).setCurrentActivity(null);
        }
        AppHelper.startRefreshTimer();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen rather than starting a parent, so the user returns to whatever
        // screen is below it in the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
