/*
 * Opens one manga's detail fragment in portrait, telling it a mode and which manga to load from
 * the launching intent's extras; in landscape the activity closes at once. The options menu routes
 * the store, account and settings items to their screens.
 */
package com.ixlator.android.vizmangalib.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.R;
import com.ixlator.android.vizmangalib.fragments.MangaDetailFragment;

public class MangaDetailActivity extends BillingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int orientation = AppHelper.getScreenOrientation(this);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Finishing here skips setContentView, so none of the fragment setup below runs in
            // landscape.
            finish();
        } else {
            setContentView(R.layout.manga_detail_fragment);
            Intent intent = getIntent();
            // A missing SOURCE extra gives -1, which is passed to setMode unchanged.
            int source = intent.getIntExtra("SOURCE", -1);

            // The fragment is found by id in the layout just set, so setContentView must come
            // first.
            MangaDetailFragment detailFragment = (MangaDetailFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.manga_detail_fragment);
            detailFragment.setMode(source);
            // MANGA_ID wins when both extras are present; with neither, no load method is called.
            if (intent.hasExtra("MANGA_ID")) {
                long mangaId = intent.getLongExtra("MANGA_ID", -1);
                detailFragment.loadByMangaId(mangaId);
            } else if (intent.hasExtra("MANGA_ROW_ID")) {
                long mangaRowId = intent.getLongExtra("MANGA_ROW_ID", -1);
                detailFragment.loadByRowId(mangaRowId);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.series_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean doDefaultAction = true;
        final int id = item.getItemId();

        if (id == R.id.store_menu_item) {
            Intent intent = new Intent(this, StoreActivity.class);
            this.startActivity(intent);
            doDefaultAction = false;
        } else if (id == R.id.account_menu_item) {
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivity(intent);
            doDefaultAction = false;
        } else if (id == R.id.settings_menu_item) {
            Intent intent = new Intent(this, SettingsListActivity.class);
            this.startActivity(intent);
            doDefaultAction = false;
        }

        // Unmatched items fall through to the superclass, whose result becomes the return value.
        if (doDefaultAction) {
            doDefaultAction = !super.onOptionsItemSelected(item);
        }

        return !doDefaultAction;
    }
}
