/*
 * Shows a screen for managing manga volumes, in which action bar tabs swap one fragment at a time
 * into a single container. onCreate switches the action bar to tab navigation and then calls
 * setUpTabs, which picks a tab order from the app id and adds one tab per entry. The chosen array
 * is shared state: onTabSelected and onTabUnselected use a tab's position as an index into it to
 * decide which fragment to create or hide. The options menu adds a shortcut to the store.
 */
package com.ixlator.android.vizmangalib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.R;
import com.ixlator.android.vizmangalib.fragments.DownloadedMangaFragment;
import com.ixlator.android.vizmangalib.fragments.ManageMangaFragment;

import java.util.Locale;

public class ManageMangaActivity extends BaseActivity implements ActionBar.TabListener {

    private static final String TAG = ManageMangaActivity.class.getSimpleName();

    private DownloadedMangaFragment wsjFragment;
    private ManageMangaFragment mangaFragment;

    /**
     * Each array's order is the tab order, so index i is also the position of the i-th tab.
     */
    private static final ManageTab[] mangaFirstTabs = {ManageTab.MYMANGA, ManageTab.SJALPHA};
    private static final ManageTab[] wsjFirstTabs = {ManageTab.SJALPHA, ManageTab.MYMANGA};
    private static final ManageTab[] mangaOnlyTabs = {ManageTab.MYMANGA};

    /**
     * Assigned before any tab is added, because adding the first tab as selected calls
     * onTabSelected, which reads this array.
     */
    private ManageTab[] tabs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_manga_tab_container);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        AppHelper.setTitleWithIcon(getLayoutInflater(), getSupportActionBar(), R.drawable.ic_manage, "Manage Manga Volumes");
        setUpTabs();
    }

    // Picks the tab order for the configured app and adds the action bar tabs.
    private void setUpTabs() {
        switch (AppConfig.vizAppId) {
            // Example: app id "3" puts the issues tab first, and any id other than "3" or "1"
            // leaves a single volumes tab.
            case "3":
                tabs = wsjFirstTabs;
                break;
            case "1":
                tabs = mangaFirstTabs;
                break;
            default:
                tabs = mangaOnlyTabs;
                break;
        }
        for (int i = 0; i < tabs.length; i++) {
            final ManageTab tab = tabs[i];
            ActionBar.Tab actionTab = getSupportActionBar().newTab();
            // Uppercasing with Locale.US gives the same label on every device locale, so "Manga
            // Volumes" always becomes "MANGA VOLUMES".
            AppHelper.setTitleText(getLayoutInflater(), actionTab, tab.getLabel().toUpperCase(Locale.US));
            actionTab.setTabListener(this);
            // Only the tab at index 0 is added as selected, so the first entry of the array is the
            // one shown on start.
            getSupportActionBar().addTab(actionTab, i, (i > 0 ? false : true));
        }
    }

    public enum ManageTab {
        MYMANGA("Manga Volumes"),
        SJALPHA("WSJ Issues");

        private String label;

        ManageTab(String theLabel) {
            this.label = theLabel;
        }

        public String getLabel() {
            return this.label;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean doDefaultAction = true;

        if (item.getItemId() == R.id.store_menu_item) {
            Intent intent = new Intent(this, StoreActivity.class);
            this.startActivity(intent);
            doDefaultAction = false;
        }

        // Items not handled above go to the superclass; the flag is inverted twice, so the method
        // returns true for the store item and otherwise whatever the superclass returns.
        if (doDefaultAction) {
            doDefaultAction = !super.onOptionsItemSelected(item);
        }

        return !doDefaultAction;
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab actionTab, FragmentTransaction ft) {
        // The position indexes tabs, so it must stay within the array built in
        // setUpTabs.
        final ManageTab tab = tabs[actionTab.getPosition()];
        if (tab == ManageTab.MYMANGA) {
            // A new fragment is built on each selection, and the other field is cleared so only
            // the visible tab's fragment is referenced.
            mangaFragment = new ManageMangaFragment();
            ft.replace(R.id.manage_manga_tab_container, mangaFragment);
            wsjFragment = null;
        } else if (tab == ManageTab.SJALPHA) {
            wsjFragment = new DownloadedMangaFragment();
            ft.replace(R.id.manage_manga_tab_container, wsjFragment);
            mangaFragment = null;
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Looks up the tab being left by its position and hides that tab's fragment.
        final ManageTab theTab = tabs[tab.getPosition()];
        if (theTab == ManageTab.MYMANGA) {
            ft.hide(mangaFragment);
        } else if (theTab == ManageTab.SJALPHA) {
            ft.hide(wsjFragment);
        }
    }
}
