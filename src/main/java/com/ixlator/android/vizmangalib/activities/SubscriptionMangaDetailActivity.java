/*
 * Detail screen for a subscription issue. It inflates a layout holding the expanded subscription
 * fragment and passes the "MANGA_ID" intent extra to it as the issue id, logging creation and the
 * id. The options menu is the series menu, whose store, account and settings items open those
 * screens.
 */
package com.ixlator.android.vizmangalib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.fragments.SubscriptionExpandedFragment;

public class SubscriptionMangaDetailActivity extends BillingActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(AppConfig.logTag, "creating SubscriptionMangaDetailActivity");

        setContentView(AppResources.LayoutRes.subscription_manga_detail_fragment);

        Intent intent = getIntent();

        // The fragment is part of the inflated layout, so this lookup depends on setContentView
        // having run first.
        SubscriptionExpandedFragment fragment = (SubscriptionExpandedFragment) getSupportFragmentManager().findFragmentById(AppResources.IdRes.subscription_manga_detail_fragment);

        // Without "MANGA_ID" the fragment is never given an issue id.
        if (intent.hasExtra("MANGA_ID")) {
            long id = intent.getLongExtra("MANGA_ID", -1L);
            // The id is a long, and %d formats it as a decimal.
            Log.d(AppConfig.logTag, String.format("has manga ID: %d", id));
            fragment.setIssueId(id);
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
            // Unmatched items go to the superclass, which decides whether they were handled.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
