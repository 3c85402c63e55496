/*
 * Settings screen: it inflates the settings list layout and sets an action bar title with a
 * settings icon. In the default menu it handles only the store item itself.
 */
package com.ixlator.android.vizmangalib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.AppResources;

public class SettingsListActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutRes.settings_list_fragment);

        // The title is set after setContentView, on the action bar the base activity provides.
        AppHelper.setTitleWithIcon(getLayoutInflater(),
                getSupportActionBar(),
                AppResources.DrawableRes.ic_settings,
                "Settings");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId == AppResources.IdRes.store_menu_item) {
            startActivity(new Intent(this, StoreActivity.class));
        } else {
            // Every item other than the store item is left to the base class, which decides
            // whether it was handled.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
