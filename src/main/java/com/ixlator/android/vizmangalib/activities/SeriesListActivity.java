/*
 * Shows the list of all series along with the series menu: the store, account and settings items
 * each open their own screen, and any other item is passed to the superclass.
 */
package com.ixlator.android.vizmangalib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlator.android.vizmangalib.R;

public class SeriesListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.series_list_fragment);
        getSupportActionBar().setTitle("All Series");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.series_menu, menu);
        return true;
    }

    /**
     * Returns true for the three items handled here; for any other item, the flag ends up holding
     * the superclass's answer, which is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean doDefaultAction = true;
        final int id = item.getItemId();

        // Each branch starts a new activity on top of this one without finishing it.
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

        if (doDefaultAction) {
            doDefaultAction = !super.onOptionsItemSelected(item);
        }

        return !doDefaultAction;
    }
}
