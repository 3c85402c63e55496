/*
 * Shows the user's manga, either as action bar tabs that switch between a list fragment and a grid
 * fragment or, when the app id yields one tab, as a single list or grid fragment without tabs. The
 * tab array and selectedTab are shared by the tab callbacks, the menu handlers and state saving.
 * optionsMenu is captured in onPrepareOptionsMenu and is null until then, so updateFilterMenu does
 * nothing before the menu exists. Menu items with no id act as series filters for the list
 * fragment, and a checkable item stores a downloaded-only preference. The selected tab position is
 * saved and restored when the activity is recreated.
 */
package com.ixlator.android.vizmangalib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.R;
import com.ixlator.android.vizmangalib.datastore.StorageUtils;
import com.ixlator.android.vizmangalib.fragments.MyMangaGridFragment2;
import com.ixlator.android.vizmangalib.fragments.MyMangaListFragment2;

import java.util.Locale;

public class MyMangaActivity extends BillingActivity implements ActionBar.TabListener {

    private static final String TAG = MyMangaActivity.class.getSimpleName();

    /**
     * Held so series filters and the options menu can reach the list fragment; it is null while
     * the grid tab is shown.
     */
    private MyMangaListFragment2 mangaFragment;
    private MyMangaGridFragment2 wsjFragment;

    private static final MyMangaTab[] mangaFirstTabs = {MyMangaTab.MYMANGA, MyMangaTab.SJALPHA};
    private static final MyMangaTab[] wsjFirstTabs = {MyMangaTab.SJALPHA, MyMangaTab.MYMANGA};
    private static final MyMangaTab[] mangaOnlyTabs = {MyMangaTab.MYMANGA};

    /**
     * Set in setUpTabs; tab positions index into it in the tab callbacks, and its length decides
     * what onSaveInstanceState stores.
     */
    private MyMangaTab[] tabs;
    /**
     * Decides which filter items updateFilterMenu shows.
     */
    private MyMangaTab selectedTab;

    /**
     * Captured in onPrepareOptionsMenu; it is null until the menu is first prepared.
     */
    private Menu optionsMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_manga_tab_container);
        AppHelper.setTitleWithIcon(getLayoutInflater(), getSupportActionBar(), R.drawable.manga, getString(R.string.mymanga_activity_name));
        // The tabs are set up on every start; a restored single fragment is kept.
        setUpTabs();
    }

    // Picks the tab order for the configured app; a single tab is shown without tab navigation.
    private void setUpTabs() {
        switch (AppConfig.vizAppId) {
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

        // Tab navigation is used only for two or more tabs. With one tab, no TabListener calls
        // happen, so the single fragment is kept below.
        if (tabs.length > 1) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            for (int i = 0; i < tabs.length; i++) {
                final MyMangaTab tab = tabs[i];
                ActionBar.Tab actionTab = getSupportActionBar().newTab();
                AppHelper.setTitleText(getLayoutInflater(), actionTab, tab.getLabel().toUpperCase(Locale.US));
                actionTab.setTabListener(this);
                // Adding index 0 as selected calls onTabSelected, which puts that tab's fragment
                // in the container.
                getSupportActionBar().addTab(actionTab, i, (i > 0 ? false : true));
            }
        } else {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

            // With a single tab the fragment is added directly, since no tab selection will add
            // it; after a restore the fragment manager has already put it back.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.my_manga_tab_container);
            if (fragment == null) {
                // The fragment type follows the single tab: the issues tab gets the grid and any
                // other tab gets the list.
                fragment = (tabs[0] == MyMangaTab.SJALPHA ? new MyMangaGridFragment2() : new MyMangaListFragment2());
                getSupportFragmentManager().beginTransaction().add(R.id.my_manga_tab_container, fragment).commit();
            }
            // Only a list fragment is kept in mangaFragment, so series filtering also works
            // without tabs.
            if (fragment instanceof MyMangaListFragment2) mangaFragment = (MyMangaListFragment2) fragment;
        }

        // Matches the tab that was added as selected, or the only tab.
        selectedTab = tabs[0];

        updateFilterMenu();
    }

    /**
     * Does nothing until both the menu and a selected tab exist; after that, the filter item shows
     * only on the volumes tab and only if an app id check passes, and the downloaded-only item
     * shows only on the volumes tab.
     */
    private void updateFilterMenu() {
        if (optionsMenu != null && selectedTab != null) {
            MenuItem filterItem = optionsMenu.findItem(R.id.filter_menu_item);
            filterItem.setVisible(selectedTab == MyMangaTab.MYMANGA && AppConfig.vizAppId != "5");
            // The filter title is reset to its off text on each call, and calls happen on every
            // tab change and every menu preparation.
            filterItem.setTitle(R.string.mymanga_filter_off);

            MenuItem showDLVolsOnlyItem = optionsMenu.findItem(R.id.show_only_downloaded_menu_item);
            showDLVolsOnlyItem.setVisible(selectedTab == MyMangaTab.MYMANGA);
        }
    }

    public enum MyMangaTab {
        MYMANGA("Manga Volumes"),
        SJALPHA("WSJ Issues");

        private String label;

        MyMangaTab(String theLabel) {
            this.label = theLabel;
        }

        public String getLabel() {
            return this.label;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_manga_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean doDefaultAction = true;
        final int id = item.getItemId();

        // Items with no id are taken as series choices, and the item's title is the series name
        // handed to the list fragment.
        if (id == Menu.NONE) {
            if (mangaFragment != null) {
                final String series = item.getTitle().toString();
                mangaFragment.filterBySeries(series);
            }
            if (optionsMenu != null) {
                // The menu's first item gets the off text when the all-series entry was picked and
                // the on text for any other series.
                if (item.getTitle().equals(getString(R.string.all_series))) {
                    optionsMenu.getItem(0).setTitle(R.string.mymanga_filter_off);
                } else {
                    optionsMenu.getItem(0).setTitle(R.string.mymanga_filter_on);
                }
            }
            doDefaultAction = false;

        } else if (id == R.id.store_menu_item) {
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
        } else if (id == R.id.manage_menu_item) {

            // The manage screen opens only when external storage is available; otherwise a message
            // dialog is shown instead.
            if (StorageUtils.isExternalStorageAvailable(true)) {
                Intent intent = new Intent(this, ManageMangaActivity.class);
                this.startActivity(intent);
            } else {
                AppHelper.showMessageDialog(this, getString(R.string.external_storage_not_available_message));
            }
            doDefaultAction = false;
        } else if (id == R.id.show_only_downloaded_menu_item) {
            // Checkable menu items do not toggle themselves, so the state is flipped here before
            // it is saved.
            if (item.isChecked()) {
                item.setChecked(false);
            } else {
                item.setChecked(true);
            }
            // This value is read back in onPrepareOptionsMenu to restore the check mark.
            AppHelper.putPreferenceBoolean(this, "SHOW_ONLY_DOWNLOADED", item.isChecked());
            doDefaultAction = false;
        }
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
        // selectedTab must change before updateFilterMenu so that the menu follows the new tab.
        selectedTab = tabs[actionTab.getPosition()];
        updateFilterMenu();
        if (selectedTab == MyMangaTab.MYMANGA) {
            mangaFragment = new MyMangaListFragment2();
            // On the first selection during onCreate the menu may not exist yet, so this can pass
            // null; onPrepareOptionsMenu hands the menu over again later.
            mangaFragment.setOptionsMenu(optionsMenu);
            ft.replace(R.id.my_manga_tab_container, mangaFragment);
            wsjFragment = null;
        } else if (selectedTab == MyMangaTab.SJALPHA) {
            wsjFragment = new MyMangaGridFragment2();
            ft.replace(R.id.my_manga_tab_container, wsjFragment);
            mangaFragment = null;
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        final MyMangaTab theTab = tabs[tab.getPosition()];
        if (theTab == MyMangaTab.MYMANGA) {
            ft.hide(mangaFragment);
        } else if (theTab == MyMangaTab.SJALPHA) {
            ft.hide(wsjFragment);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the stored reference and the check state stay
        // current.
        optionsMenu = menu;
        MenuItem showDownloadedOnlyItem = menu.findItem(R.id.show_only_downloaded_menu_item);
        showDownloadedOnlyItem.setChecked(AppHelper.getPreferenceBoolean(this, "SHOW_ONLY_DOWNLOADED"));
        if (mangaFragment != null) {
            mangaFragment.setOptionsMenu(menu);
        }
        updateFilterMenu();
        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt yields 0 when the key is absent. Position 0 is already selected at creation, so
        // only other positions are reselected, and the single-tab case, which always saves 0,
        // never triggers this.
        int selectedTab = savedInstanceState.getInt("SELECTED_TAB");
        if (selectedTab != 0) {
            getSupportActionBar().setSelectedNavigationItem(selectedTab);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        int selectedTab = 0;
        // getSelectedTab is read only when tab navigation is in use; without tabs, position 0 is
        // saved.
        if (tabs.length > 1) {
            selectedTab = getSupportActionBar().getSelectedTab().getPosition();
        }
        savedInstanceState.putInt("SELECTED_TAB", selectedTab);
    }
}
