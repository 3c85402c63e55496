/*
 * Store screen whose sections depend on the app id: one section shows a single fragment, more than
 * one adds an action bar tab per section. Tab callbacks swap a list or grid fragment in a shared
 * container, based on the selected section's layout flag. Fragments read their query settings back
 * through getCurrentSection. The selected tab is saved to and restored from the instance state.
 * The menu links to other screens and starts a metadata refresh when the device is online.
 */
package com.ixlator.android.vizmangalib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.amazon.device.iap.PurchasingService;
import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.billing.BillingUtils;
import com.ixlator.android.vizmangalib.fragments.StoreMangaListFragment;
import com.ixlator.android.vizmangalib.fragments.StoreSectionsFragment;
import com.ixlator.android.vizmangalib.services.RefreshIxlaTorMetadata;
import com.ixlator.android.vizmangalib.ui.SectionProvider;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * An activity for displaying the store view.
 * <p/>
 * The tabs are configured in the StoreTab enum using the following values:
 * title - the title to be displayed on the tab
 * category - the manga category of the store artifacts
 * filter - the filter to apply to the SQL query, created using the buildIssueDateFilter function
 * order - the sort order for the SQL query
 * limit - the number of artifacts to display
 * listLayout - shows the artifacts in a list instead of a grid
 */
public class StoreActivity extends BillingActivity implements ActionBar.TabListener, SectionProvider {
    private static final String TAG = StoreActivity.class.getSimpleName();
    /**
     * Bundle key for the selected tab position, written in onSaveInstanceState and read in
     * onRestoreInstanceState.
     */
    private static final String SELECTED_TAB = "SELECTED_TAB";

    private static final StoreTab[] DEFAULT_SECTIONS = {StoreTab.MANGA, StoreTab.WSJ_LIST};
    private static final StoreTab[] SUBSCRIPTION_SECTIONS = {StoreTab.WSJ_LIST, StoreTab.MANGA_WSJ};
    private static final StoreTab[] MANGA_SECTIONS = {StoreTab.MANGA};

    /**
     * Set in onCreate before any tab exists. Tab positions index into it, so tab order must match
     * this array.
     */
    private StoreTab[] sections;
    /**
     * At most one of these two fields is non-null after a tab selection; both stay null in
     * single-section mode, where the fragment is added directly.
     */
    private StoreMangaListFragment listFragment;
    private StoreSectionsFragment gridFragment;

    //build the date filter for the current issues
    private static String buildIssueDateFilter() {
        // The window runs from three months ago up to seven days ago. Both ends are converted from
        // milliseconds to seconds, so 1,700,000,000,000 ms becomes 1,700,000,000.
        Calendar fromDate = Calendar.getInstance();
        fromDate.setTime(new Date());
        fromDate.add(Calendar.MONTH, -3);

        Calendar toDate = Calendar.getInstance();
        toDate.setTime(new Date());
        toDate.add(Calendar.DATE, -7);

        return "issue_date >= " + fromDate.getTime().getTime() / 1000L + " and issue_date <= "
                + toDate.getTime().getTime() / 1000L;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tabs were added at positions 0..n-1 in sections order, so the position maps straight to
        // its section.
        StoreTab section = sections[tab.getPosition()];

        // A new fragment replaces the container only when the layout type changes. Going from a
        // grid tab to a list tab creates a list fragment and drops the grid one.
        if (section.isListLayout()) {
            if (listFragment == null) {
                listFragment = new StoreMangaListFragment();
                ft.replace(AppResources.IdRes.store_manga_container, listFragment);

                // Nulling the other fragment means returning to that layout builds a fresh
                // instance rather than reusing the replaced one.
                gridFragment = null;
            }
        } else {
            if (gridFragment == null) {
                gridFragment = new StoreSectionsFragment();
                ft.replace(AppResources.IdRes.store_manga_container, gridFragment);

                listFragment = null;
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        StoreTab section = sections[tab.getPosition()];

        if (section.isListLayout()) {
            // The field hidden here matches the unselected tab's layout type, the one
            // onTabSelected set for that tab.
            ft.hide(listFragment);
        } else {
            ft.hide(gridFragment);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }

    /*
     * Returns the active section.
     */
    @Override
    public StoreTab getCurrentSection() {
        StoreTab storeSection;

        // With a single section no tabs exist, so there is no selected tab to ask and index 0 is
        // used.
        if (sections.length > 1) {
            int selectedTabIndex = getSupportActionBar().getSelectedTab().getPosition();
            storeSection = sections[selectedTabIndex];
        } else {
            storeSection = sections[0];
        }

        return storeSection;
    }

    /**
     * Lets a caller change the selected tab by position without holding the action bar. The
     * position follows the sections order.
     */
    public interface TabSwitcher {
        void switchTo(int position);
    }

    /*
     * Switches the store's tab; used by the "series" promos of app ids 1 and 3.
     */
    public TabSwitcher getTabSwitcher() {
        // The action bar is looked up each time switchTo runs, not when the switcher is created.
        return position -> getSupportActionBar().setSelectedNavigationItem(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutRes.store_view);

        AppHelper.setTitleWithIcon(getLayoutInflater(),
                getSupportActionBar(),
                AppResources.DrawableRes.store,
                "Store");

        // Sections and tabs are set on every start; the single fragment only on a fresh one,
        // because after recreation the fragment manager has already put it back.
        // These compare references, not text, so they match only when vizAppId is the same
        // string instance as the literal.
        if (AppConfig.vizAppId == "5") {
            // App id "5" shows manga only, "3" shows the subscription list plus subscription
            // manga, and any other id shows featured manga plus the list.
            sections = MANGA_SECTIONS;
        } else if (AppConfig.vizAppId == "3") {
            sections = SUBSCRIPTION_SECTIONS;
        } else {
            sections = DEFAULT_SECTIONS;
        }

        // Tab navigation is used only with two or more sections.
        if (sections.length > 1) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            for (int i = 0; i < sections.length; i++) {
                ActionBar.Tab tab = getSupportActionBar().newTab();

                // Upper-casing with a fixed locale turns "Weekly\nShonen Jump" into
                // "WEEKLY\nSHONEN JUMP" whatever the device locale.
                AppHelper.setTitleText(getLayoutInflater(), tab, sections[i].getTitle().toUpperCase(Locale.US));
                tab.setTabListener(this);

                // Passing true for position 0 selects the first tab as it is added, which runs
                // onTabSelected and puts its fragment into the container.
                getSupportActionBar().addTab(tab, i, i == 0);
            }
        } else if (savedInstanceState == null) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

            // The fragment type follows the only section's layout flag, just as onTabSelected does
            // for tabs.
            Fragment fragment = sections[0].isListLayout() ? new StoreMangaListFragment() : new StoreSectionsFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(AppResources.IdRes.store_manga_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(AppResources.MenuRes.store_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        final int itemId = item.getItemId();

        if (itemId == AppResources.IdRes.series_menu_item) {
            startActivity(new Intent(this, SeriesListActivity.class));
        } else if (itemId == AppResources.IdRes.my_manga_menu_item) {
            startActivity(new Intent(this, MyMangaActivity.class));
        } else if (itemId == AppResources.IdRes.refresh_metadata) {
            // A refresh starts and shows store progress only when a network connection exists;
            // otherwise a no-connection dialog is shown and nothing is refreshed.
            if (AppHelper.isNetworkConnected(this)) {
                AppHelper.setAppMode(0);
                RefreshIxlaTorMetadata.startRefresh(this, true, true);

                AppHelper.showStoreProgress(this);
            } else {
                AppHelper.showNoConnectionDialog(this);
            }
        } else if (itemId == AppResources.IdRes.account_menu_item) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (itemId == AppResources.IdRes.settings_menu_item) {
            startActivity(new Intent(this, SettingsListActivity.class));
        } else if (itemId == AppResources.IdRes.admin_menu_item) {
            startActivity(new Intent(this, AdminActivity.class));
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // This uses the same reference comparison as onCreate, so the series item is hidden only
        // when vizAppId is that same "5" instance.
        menu.findItem(AppResources.IdRes.series_menu_item).setVisible(AppConfig.vizAppId != "5");

        // The admin item is visible and enabled only in admin builds, and hidden in all others.
        if (AppHelper.isAdminBuild(this)) {
            menu.findItem(AppResources.IdRes.admin_menu_item).setVisible(true).setEnabled(true);
        } else {
            menu.findItem(AppResources.IdRes.admin_menu_item).setVisible(false);
        }

        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Position 0 needs no call because onCreate already selects the first tab. Single-section
        // mode always saves 0, so no tab selection is attempted when no tabs exist.
        int position = savedInstanceState.getInt(SELECTED_TAB);
        if (position != 0) {
            getSupportActionBar().setSelectedNavigationItem(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only Amazon builds ask the purchasing service for purchase updates, and they do so on
        // every resume.
        if (BillingUtils.isAmazon()) {
            Boolean notifyImmediately = true;
            Log.d(TAG, "Calling PurchasingSerivce.getPurchaseUpdates()");
            PurchasingService.getPurchaseUpdates(notifyImmediately);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // In single-section mode there is no selected tab to read, so 0 is stored.
        int selectedTab = (sections.length > 1) ? getSupportActionBar().getSelectedTab().getPosition() : 0;
        outState.putInt(SELECTED_TAB, selectedTab);
    }

    /**
     * Each constant carries the title, category, optional query filter and sort order, limit and
     * layout flag for one store section. All three use -1 as the limit.
     */
    public enum StoreTab {
        MANGA("Manga", "FEATURED", null, null, -1, false),
        MANGA_WSJ("Manga", "SUBSCRIPTION", null, null, -1, false),
        /**
         * The filter is built once, when the enum is initialized, so its date window stays fixed
         * for the life of the process rather than moving with each screen.
         */
        WSJ_LIST("Weekly\nShonen Jump", "SUBSCRIPTION", buildIssueDateFilter(), "issue_date DESC", -1, true);

        private String title;
        private String category;
        private String filter;
        private String order;
        private int limit;
        private boolean listLayout;

        StoreTab(String title, String category, String filter, String order, int limit, boolean listLayout) {
            this.title = title;
            this.category = category;
            this.filter = filter;
            this.order = order;
            this.limit = limit;
            this.listLayout = listLayout;
        }

        public String getTitle() {
            return title;
        }

        public String getFilter() {
            return filter;
        }

        public String getOrder() {
            return order;
        }

        public int getLimit() {
            return limit;
        }

        public boolean isListLayout() {
            return listLayout;
        }

        public String getCategory() {
            return category;
        }
    }
}
