/*
 * Shows one store tab as a single list of manga or subscription chapters below a rotating promo
 * banner. onCreateView first reads the host activity's current tab into the query fields and the
 * subscription flag, then builds the headers, picks a matching adapter and starts a promo loader
 * and a list loader. Finished loads are routed by loader id: promo rows rebuild the flipper's
 * pages, and list rows feed the adapter and update the progress and lost-connection mode held in
 * AppHelper. Scroll and click listeners pause the banner when it leaves the top and open a detail
 * view, either in a detail fragment inside the layout or in a new activity.
 */
package com.ixlator.android.vizmangalib.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.R;
import com.ixlator.android.vizmangalib.adapters.BaseMangaListAdapter;
import com.ixlator.android.vizmangalib.adapters.ChapterCursorAdapter;
import com.ixlator.android.vizmangalib.adapters.MangaListAdapter;
import com.ixlator.android.vizmangalib.activities.MangaDetailActivity;
import com.ixlator.android.vizmangalib.activities.StoreActivity;
import com.ixlator.android.vizmangalib.activities.SubscriptionMangaDetailActivity;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;
import com.ixlator.android.vizmangalib.ui.PromoItemView;
import com.ixlator.android.vizmangalib.ui.PromoTouchListener;
import com.ixlator.android.vizmangalib.ui.PromoViewFlipper;
import com.ixlator.android.vizmangalib.ui.SectionProvider;

/**
 * The host activity must implement SectionProvider and also act as a Context, because it is cast
 * to both.
 */
public class StoreMangaListFragment extends Fragment implements LoaderManager.LoaderCallbacks {

	private static final String TAG = StoreMangaListFragment.class.getSimpleName();

    /**
     * onCreateLoader, dispatchLoad and onLoaderReset all switch on these ids.
     */
    private static final int LOADER_ID_SERIES_LIST = 1;
    private static final int LOADER_ID_PROMO = 2;

    /**
     * These values are stored with AppHelper.setAppMode. MODE_LOST_CONNECTION stops the
     * no-connection dialog from being shown again while the app is already in that mode.
     */
    private static final int MODE_LOADED = 1;
    private static final int MODE_LOST_CONNECTION = 2;

    /**
     * These column indexes follow the projection order in createPromoLoader, so reordering that
     * projection means changing them too.
     */
    private static final int COL_PROMO_ID = 0;
    private static final int COL_PROMO_IMG_URL = 1;
    private static final int COL_PROMO_LINK_TYPE = 2;
    private static final int COL_PROMO_LINK_TYPE_ID = 3;
    private static final int COL_PROMO_EXTERNAL_LINK = 4;

    /**
     * The extra key under which the product id is passed to both detail activities.
     */
    private static final String TAG_MANGA_ID = "MANGA_ID";

    private BaseMangaListAdapter adapter;
	private PromoViewFlipper promoFlipper;
	private ListView listView;
    private View headerView;
    /**
     * The activity as a SectionProvider; it is also cast to Context for dialogs and for promo
     * views.
     */
    private SectionProvider host;

    /**
     * The query fields below are copied from the current tab in inflateStoreView. selectionArgs is
     * always null there.
     */
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;
    /**
     * Passed to adapter.setMaxCount to cap the number of rows.
     */
    private int limit;
    /**
     * The tab category, matched as a substring against the promo location column.
     */
    private String location;

    /**
     * Taken from the tab's isListLayout(). It selects the adapter, the list loader, the second
     * header and the detail screen.
     */
    private boolean isSubscription;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This must run first: it reads the tab into selection, sortOrder, limit, location and
        // isSubscription, which the header, adapter and loaders below all depend on.
        View view = inflateStoreView(inflater, container);
        listView = (ListView) view.findViewById(R.id.store_manga_list);

        // This local header is the promo banner, and it is always added first. The field
        // headerView is a different view.
        View headerView = createPromoHeader(inflater);
		listView.addHeaderView(headerView);

        // The subscription header is created every time, but updateHeader adds it only in
        // subscription mode, as the second header.
        this.headerView = createSubscriptionHeader(inflater);
        updateHeader();

        adapter = createAdapter();
        adapter.setMaxCount(this.limit);
		listView.setAdapter(adapter);
        // The listener keeps references to the adapter and the flipper, so it must be built after
        // both exist.
        listView.setOnScrollListener(new ScrollListener(this, adapter, promoFlipper));
        listView.setOnItemClickListener(new ItemClickListener(this));

		// Loaders start last because their callbacks use adapter and promoFlipper, which are
		// assigned above.
		initLoaders(LOADER_ID_SERIES_LIST, LOADER_ID_PROMO);

		return view;
	}

    /**
     * listView must already be assigned, because it is used as the inflate parent for layout
     * params; attachToRoot is false. A single placeholder page with the loading image fills the
     * flipper until showPromos replaces it.
     */
    private View createPromoHeader(LayoutInflater inflater) {
        View headerView = inflater.inflate(R.layout.store_promo_fragment, listView, false);
        promoFlipper = (PromoViewFlipper) headerView.findViewById(R.id.promos_viewflipper);
        promoFlipper.setOnTouchListener(new PromoTouchListener(getActivity(), promoFlipper));

        PromoItemView promoView = new PromoItemView(getActivity());
        promoView.setAdjustViewBounds(true);
        promoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        promoView.applyWidthRatio(promoFlipper, 1.0, !AppConfig.lowMemoryDevice);
        promoView.setImageResource(R.drawable.loader_big_promo);
        promoFlipper.addView(promoView);
        return headerView;
    }

    /**
     * Besides inflating, this sets every query field from the current tab, so it has to run before
     * the adapter and loaders are created.
     */
    private View inflateStoreView(LayoutInflater inflater, ViewGroup container) {
        host = (SectionProvider) getActivity();
        StoreActivity.StoreTab storeTab = host.getCurrentSection();

        selection = storeTab.getFilter();
        selectionArgs = null;
        sortOrder = storeTab.getOrder();
        limit = storeTab.getLimit();
        location = storeTab.getCategory();
        isSubscription = storeTab.isListLayout();

        return inflater.inflate(R.layout.store_manga_list_fragment, container, false);
    }

    private BaseMangaListAdapter createAdapter() {
        return isSubscription ? new ChapterCursorAdapter(getActivity()) : new MangaListAdapter(getActivity());
    }

    private View createSubscriptionHeader(LayoutInflater inflater) {
        return inflater.inflate(R.layout.subscription_store_tab_header, listView, false);
    }

    // The subscription header is only shown below the promo header in subscription mode
    private void updateHeader() {
        if (isSubscription) {
            // The promo header already counts as one, so fewer than two means the subscription
            // header is not yet added; this check stops it being added twice.
            if (listView.getHeaderViewsCount() < 2) {
                listView.addHeaderView(headerView);
            }
        } else {
            // When the header was never added, removeHeaderView just returns false.
            listView.removeHeaderView(headerView);
        }
    }

    @Override
	public void onResume() {
		super.onResume();
        // The progress shown here is dismissed in onListLoaded once the list returns at least one
        // row.
        if (!AppHelper.isStoreLoaded() && AppHelper.isNetworkConnected(getActivity())) {
            AppHelper.showStoreProgress((Context) host);
        }
		// Restarts the rotation that onPause stopped.
		promoFlipper.startFlipping();
	}

	@Override
	public void onPause() {
		super.onPause();
		promoFlipper.stopFlipping();
	}

	@Override
	public void onDestroy() {
		promoFlipper.clearAnimation();
		promoFlipper.removeAllViews();
		promoFlipper.onDetachedFromWindow();
		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Any id other than the two known ones yields a null loader.
		Loader<Cursor> loader = null;
		switch (id) {
		case LOADER_ID_PROMO:
			loader = createPromoLoader();
			break;
		case LOADER_ID_SERIES_LIST:
			loader = createListLoader();
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Both loaders produce cursors, so the data is cast to Cursor.
		dispatchLoad(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		switch (loader.getId()) {
		case LOADER_ID_PROMO:
			clearPromos();
			break;
		case LOADER_ID_SERIES_LIST:
			clearList();
			break;
		}
	}

	public void dispatchLoad(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
            case LOADER_ID_PROMO:
                showPromos(cursor);
                break;
            case LOADER_ID_SERIES_LIST:
                onListLoaded(cursor);
                break;
		}
	}

    /**
     * A non-empty result dismisses progress and marks the store loaded. An empty result shows the
     * no-connection dialog only when offline and not already in lost-connection mode; an empty
     * result while online changes no mode.
     */
    private void onListLoaded(Cursor cursor) {
        if (cursor.getCount() > 0) {
            AppHelper.dismissProgress();
            AppHelper.setAppMode(MODE_LOADED);
        } else {
			if (!AppHelper.isNetworkConnected((Context) host) && AppHelper.getAppMode() != MODE_LOST_CONNECTION) {
				AppHelper.showNoConnectionDialog((Context) host);
				AppHelper.setAppMode(MODE_LOST_CONNECTION);
			}
        }
        // This turns thumbnails back on after ScrollListener switched them off on a scroll state
        // change.
        adapter.setThumbsEnabled(true);
        adapter.changeCursor(cursor);
    }

    private Loader<Cursor> createListLoader() {
        return isSubscription ?
            ChapterCursorAdapter.newCursorLoader(getActivity(), selection, selectionArgs, sortOrder) :
            MangaListAdapter.createLoader(getActivity(), selection, selectionArgs, sortOrder);
    }

    /**
     * clearPromos also removes the placeholder page. An empty cursor leaves the flipper with no
     * pages, yet flipping is still started.
     */
    private void showPromos(Cursor cursor) {
        clearPromos();
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PromoItemView view = createPromoView(cursor);
                promoFlipper.addView(view);
                cursor.moveToNext();
            }
        }
        promoFlipper.startFlipping();
    }

    private PromoItemView createPromoView(Cursor item) {
        String id = item.getString(COL_PROMO_ID);
        String imgUrl = item.getString(COL_PROMO_IMG_URL);
        String linkType = item.getString(COL_PROMO_LINK_TYPE);
        // The action target comes from a different column for external links. For example,
        // link_type "external" takes external_link, and any other type takes link_type_id.
        String linkTypeId = item.getString(linkType.equals("external") ? COL_PROMO_EXTERNAL_LINK : COL_PROMO_LINK_TYPE_ID);
        PromoItemView itemView = new PromoItemView((Context) host);
        itemView.setAdjustViewBounds(true);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemView.applyWidthRatio(promoFlipper, 1.0, !AppConfig.lowMemoryDevice);
        itemView.setImageIfChanged(id, imgUrl, R.drawable.loader_big_promo);
        itemView.setAction(linkType, linkTypeId);
        itemView.loadImage(null);
        return itemView;
    }

	/**
	 * The category is wrapped in % so LIKE matches it anywhere in location; for example, "manga"
	 * becomes "%manga%". Only "big" promos are selected, and no sort order is given.
	 */
	private Loader<Cursor> createPromoLoader() {
		String appSelection = "location LIKE ? and promo_type = \"big\"";
		String[] selectionArgs = { "%" + location + "%" };
		String[] projection = { "_id",
				"imgurl",
				"link_type",
				"link_type_id",
				"external_link" };
		return new CursorLoader(getActivity(), IxlaTorMetadataProvider.promoUri, projection, appSelection, selectionArgs, null);
	}

	private void clearPromos() {
		promoFlipper.stopFlipping();
		promoFlipper.removeAllViews();
	}

    private void clearList() {
        adapter.setThumbsEnabled(true);
        adapter.changeCursor(null);
    }

    /**
     * initLoader reuses a loader that already exists with the same id instead of creating a new
     * one.
     */
    private void initLoaders(int... ids) {
        LoaderManager manager = getLoaderManager();
        for(int id : ids) {
            manager.initLoader(id, null, this);
        }
    }

    /**
     * In a two-pane layout, the detail fragment already on screen loads the product in place.
     * Otherwise a MangaDetailActivity is started with the id. The fragment at that container id
     * must be a MangaDetailFragment, or the cast fails.
     */
    private void openMangaDetail(View view, Long productId) {
        MangaDetailFragment detailFragment = (MangaDetailFragment) getFragmentManager().findFragmentById(R.id.manga_detail_fragment);
        if (detailFragment != null && detailFragment.isInLayout()) {
            detailFragment.loadByMangaId(productId);
        } else {
            startActivityWithId(view, MangaDetailActivity.class, TAG_MANGA_ID, productId);
        }
    }

    private void startActivityWithId(View view, Class activity, String idTag, Long id) {
        Intent intent = new Intent(view.getContext(), activity);
        intent.putExtra(idTag, id);
        startActivity(intent);
    }

    /**
     * Works like openMangaDetail, but the same container id is cast to
     * SubscriptionExpandedFragment.
     */
    private void openSubscriptionDetail(View view, Long productId) {
        SubscriptionExpandedFragment detailFragment = (SubscriptionExpandedFragment) getFragmentManager().findFragmentById(R.id.manga_detail_fragment);
        if (detailFragment != null && detailFragment.isInLayout()) {
            detailFragment.setIssueId(productId);
        } else {
            startActivityWithId(view, SubscriptionMangaDetailActivity.class, TAG_MANGA_ID, productId);
        }
    }

    /**
     * childIndex counts visible child views, not adapter positions. Views without a
     * MangaRowViewHolder tag, such as headers, are skipped.
     */
    private void clearChild(int childIndex) {
        View view = listView.getChildAt(childIndex);
        if (view != null) {
            BaseMangaListAdapter.MangaRowViewHolder holder = (BaseMangaListAdapter.MangaRowViewHolder) view.getTag();
            if (holder != null) {
                holder.thumb.loadImage(null);
            }
        }
    }

    // Visits the visible rows, skipping any header views still on screen
    private void clearVisibleChildren() {
        final int headerViews = listView.getHeaderViewsCount();
        int start = 0;
        int first = listView.getFirstVisiblePosition();
        // Example with two headers: if the first visible position is 0, start is 2 and both header
        // children are skipped; if it is 1, start is 1; if it is 2 or more, start is 0.
        if (first < headerViews) {
            start = headerViews - first;
        }
        int count = listView.getChildCount();
        for (int i = start; i < count ; i++) {
            clearChild(i);
        }
    }

    private static class ScrollListener implements AbsListView.OnScrollListener {

        private PromoViewFlipper flipper;
        private BaseMangaListAdapter adapter;
        private StoreMangaListFragment fragment;

        public ScrollListener(StoreMangaListFragment fragment, BaseMangaListAdapter adapter, PromoViewFlipper flipper) {
            this.fragment = fragment;
            this.adapter = adapter;
            this.flipper = flipper;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The flipper rotates only while position 0, the promo header, is the first visible
            // item.
            if (firstVisibleItem == 0) {
                if (!flipper.isFlipping()) {
                    flipper.startFlipping();
                }
            } else {
                if (flipper.isFlipping()) {
                    flipper.stopFlipping();
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Thumbnails are switched off on every state change, including the change to idle.
            // Only onListLoaded and clearList switch them back on.
            adapter.setThumbsEnabled(false);
            if (scrollState == SCROLL_STATE_IDLE) {
                fragment.clearVisibleChildren();
            }
        }

    }

    private static class ItemClickListener implements AdapterView.OnItemClickListener {

        private StoreMangaListFragment fragment;

        public ItemClickListener(StoreMangaListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Only manga rows carry a MangaRowViewHolder tag; a header row opens nothing.
            BaseMangaListAdapter.MangaRowViewHolder holder = (BaseMangaListAdapter.MangaRowViewHolder) view.getTag();
            if (holder == null) {
                return;
            }
            // volumeId is passed as the product id in both modes.
            Long productId = holder.volumeId;
            if (fragment.isSubscription) {
                fragment.openSubscriptionDetail(view, productId);
            } else {
                fragment.openMangaDetail(view, productId);
            }
        }
    }
}
