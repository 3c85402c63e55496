/*
 * Shows the store home tab: a promo banner above horizontal rows of manga cells, with one loader
 * for each row section. A static block picks the row set from AppConfig.vizAppId: either chapters
 * and volumes, or featured, new and free, with a second set led by on-sale. Each row loader's
 * result is mapped to a row index through whichever set onSale selects. The on-sale loader's
 * result only switches between the two sets and, when the choice changes, restarts every loader.
 * Row loads are tracked in loadedState so progress is dismissed once all rows have arrived, and
 * the chapters row scrolls to its last downloadable chapter.
 */
package com.ixlator.android.vizmangalib.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.MangaIssue;
import com.ixlator.android.vizmangalib.R;
import com.ixlator.android.vizmangalib.activities.StoreActivity;
import com.ixlator.android.vizmangalib.adapters.HorizontalScrollerAdapter;
import com.ixlator.android.vizmangalib.adapters.MangaCellAdapter;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;
import com.ixlator.android.vizmangalib.ui.PromoItemView;
import com.ixlator.android.vizmangalib.ui.PromoTouchListener;
import com.ixlator.android.vizmangalib.ui.PromoViewFlipper;
import com.ixlator.android.vizmangalib.ui.SectionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreSectionsFragment extends Fragment implements LoaderManager.LoaderCallbacks {

	private static final String TAG = StoreSectionsFragment.class.getSimpleName();

    /**
     * onCreateLoader, handleLoad and the static maps key on these ids.
     */
    private static final int LOADER_ID_PROMO = 1;
    private static final int LOADER_ID_FEATURED = 2;
    private static final int LOADER_ID_NEW = 3;
    private static final int LOADER_ID_FREE = 4;
    private static final int LOADER_ID_ON_SALE = 5;
    private static final int LOADER_ID_CHAPTERS = 6;
    private static final int LOADER_ID_VOLUMES = 7;

    private static final int MODE_LOADED = 1;
    private static final int MODE_LOST_CONNECTION = 2;

    /**
     * These indexes follow the promo projection order in onCreateLoader.
     */
    private static final int COL_PROMO_ID = 0;
    private static final int COL_PROMO_IMG_URL = 1;
    private static final int COL_PROMO_LINK_TYPE = 2;
    private static final int COL_PROMO_LINK_TYPE_ID = 3;
    private static final int COL_PROMO_EXTERNAL_LINK = 4;

    /**
     * Maps a loader id to its row index in the regular section set.
     */
    private static final Map<Integer, Integer> indexByLoaderId;
    /**
     * Filled for all six sections in both configurations, so onCreateLoader can build any
     * section's query.
     */
    private static final Map<Integer, StoreSection> sectionByLoaderId;
    /**
     * The index map for the sale layout: ON_SALE takes row 0. FEATURED has no entry, so its
     * results are not shown while onSale is true.
     */
    private static final Map<Integer, Integer> saleIndexByLoaderId;

    /**
     * The titles and sections lists, and their sale counterparts, are kept in the same order as
     * the row indexes.
     */
    private static List<Integer> loaderIds;
    private static List<StoreSection> sections;
    private static List<StoreSection> saleSections;
    private static List<String> titles;
    private static List<String> saleTitles;

	private HorizontalScrollerAdapter adapter;
    private PromoViewFlipper promoFlipper;
    private SectionProvider host;
    private String location;
    /**
     * Maps each row loader id to whether its result has arrived. ON_SALE is left out so it cannot
     * hold up dismissing progress. The map is rebuilt only in onCreateView.
     */
    private Map<Integer,Boolean> loadedState;
    /**
     * Becomes true once any row returns items, and no shown code sets it back to false.
     */
    private boolean hasRows = false;
    /**
     * Selects the sale section set. Only ON_SALE results change it.
     */
    private boolean onSale = false;
    /**
     * The largest leading-downloadable chapter position seen so far. It starts at -1 so that
     * position 0 still counts as an increase.
     */
    private int maxCount = -1;

    static {
        indexByLoaderId = new HashMap<Integer, Integer>();
        saleIndexByLoaderId = new HashMap<Integer, Integer>();
        // The value "5" selects the two-row chapters and volumes layout, which has no sale set and
        // no on-sale loader.
        if (AppConfig.vizAppId == "5") {
            titles = Arrays.asList(StoreSection.CHAPTERS.getTitle(), StoreSection.VOLUMES.getTitle());
            saleTitles = new ArrayList<String>();
            sections = Arrays.asList(StoreSection.CHAPTERS, StoreSection.VOLUMES);
            saleSections = new ArrayList<StoreSection>();
            loaderIds = Arrays.asList(LOADER_ID_CHAPTERS, LOADER_ID_VOLUMES);
            indexByLoaderId.put(LOADER_ID_CHAPTERS, 0);
            indexByLoaderId.put(LOADER_ID_VOLUMES, 1);
        } else {
            titles = Arrays.asList(StoreSection.FEATURED.getTitle(), StoreSection.NEW.getTitle(), StoreSection.FREE.getTitle());
            saleTitles = Arrays.asList(StoreSection.ON_SALE.getTitle(), StoreSection.NEW.getTitle(), StoreSection.FREE.getTitle());
            sections = Arrays.asList(StoreSection.FEATURED, StoreSection.NEW, StoreSection.FREE);
            saleSections = Arrays.asList(StoreSection.ON_SALE, StoreSection.NEW, StoreSection.FREE);
            // ON_SALE is loaded even though it has no row in the regular set, because its row
            // count decides whether the sale set is used.
            loaderIds = Arrays.asList(LOADER_ID_FEATURED, LOADER_ID_NEW, LOADER_ID_FREE, LOADER_ID_ON_SALE);
            indexByLoaderId.put(LOADER_ID_FEATURED, 0);
            indexByLoaderId.put(LOADER_ID_NEW, 1);
            indexByLoaderId.put(LOADER_ID_FREE, 2);
            saleIndexByLoaderId.put(LOADER_ID_ON_SALE, 0);
            saleIndexByLoaderId.put(LOADER_ID_NEW, 1);
            saleIndexByLoaderId.put(LOADER_ID_FREE, 2);
        }
        sectionByLoaderId = new HashMap<Integer, StoreSection>();
        sectionByLoaderId.put(LOADER_ID_FEATURED, StoreSection.FEATURED);
        sectionByLoaderId.put(LOADER_ID_FREE, StoreSection.FREE);
        sectionByLoaderId.put(LOADER_ID_NEW, StoreSection.NEW);
        sectionByLoaderId.put(LOADER_ID_ON_SALE, StoreSection.ON_SALE);
        sectionByLoaderId.put(LOADER_ID_CHAPTERS, StoreSection.CHAPTERS);
        sectionByLoaderId.put(LOADER_ID_VOLUMES, StoreSection.VOLUMES);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        host = (SectionProvider) getActivity();
        StoreActivity.StoreTab storeTab = host.getCurrentSection();
        location = storeTab.getCategory();

        View view = inflater.inflate(R.layout.store_manga_list_fragment, container, false);
        ListView listView = (ListView) view.findViewById(R.id.store_manga_list);
        View headerView = inflater.inflate(R.layout.store_promo_fragment, listView, false);
        promoFlipper = (PromoViewFlipper) headerView.findViewById(R.id.promos_viewflipper);
        promoFlipper.setOnTouchListener(new PromoTouchListener(getActivity(), promoFlipper));
        PromoItemView placeHolder = new PromoItemView(getActivity());
        placeHolder.setAdjustViewBounds(true);
        placeHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        placeHolder.applyWidthRatio(promoFlipper, 1.0, !AppConfig.lowMemoryDevice);
        placeHolder.setImageResource(R.drawable.loader_big_promo);
        promoFlipper.addView(placeHolder);
		listView.addHeaderView(headerView);

        // Titles and sections both come from the set that onSale currently selects, so the
        // adapter's rows line up with the index maps.
        String[] effectiveTitles = onSale ? saleTitles.toArray(new String[titles.size()]) : titles.toArray(new String[titles.size()]);
        adapter = new HorizontalScrollerAdapter(getActivity(), effectiveTitles);
        StoreSection[] effectiveSections = onSale ? saleSections.toArray(new StoreSection[sections.size()]) : sections.toArray(new StoreSection[sections.size()]);
        adapter.setSeriesList(effectiveSections);
		listView.setAdapter(adapter);
        loadedState = new HashMap<Integer, Boolean>();

        // Every id in loaderIds is started, and each one except ON_SALE is marked not yet loaded.
        for (Integer id : loaderIds) {
            getLoaderManager().initLoader(id, null, this);
            if (LOADER_ID_ON_SALE != id) {
                loadedState.put(id, false);
            }
        }
        getLoaderManager().initLoader(LOADER_ID_PROMO, null, this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
        if (!AppHelper.isStoreLoaded() && AppHelper.isNetworkConnected(getActivity())) {
		    AppHelper.showStoreProgress((Context) host);
        }
		promoFlipper.startFlipping();
	}

	@Override
	public void onPause() {
		super.onPause();
		promoFlipper.stopFlipping();
	}

	@Override
	public void onStop() {
		promoFlipper.stopFlipping();
		super.onStop();
	}

	@Override
	public void onDestroy() {
        releasePromoFlipper();
		super.onDestroy();
	}

    private void releasePromoFlipper() {
        promoFlipper.clearAnimation();
        promoFlipper.removeAllViews();
        promoFlipper.onDetachedFromWindow();
    }

    /**
     * Converts the current time to epoch seconds and keeps chapters with no expiry or with an
     * expiry at or after that time. The enum constant calls this once, during class
     * initialisation, so the cutoff does not change per query.
     */
    private static String buildChapterFilter() {
        Long time = new Date().getTime();
        Long epochExpires = time / 1000;
        return "is_chapter = 1 AND (epoch_exp_date IS NULL OR epoch_exp_date >= " + epochExpires + ")";
    }

    /**
     * Requires a sale window that contains the current second, inclusive at both ends, and
     * published items. Like the chapter filter, it is evaluated once when ON_SALE is created.
     */
    private static String buildOnSaleFilter() {
		Long now = new Date().getTime() / 1000;
		return "sale_start_time IS NOT NULL AND sale_start_time <= " + now
				+ " AND sale_stop_time IS NOT NULL AND sale_stop_time >= "
				+ now + " AND published = 1";
	}

	/**
	 * Each constant holds a row title, a SQL where clause and an order. The three-argument
	 * constructor leaves limit and offset at -1 and chapter false. Because these are enum
	 * constants, the attached RecyclerView is shared state that every fragment instance sees.
	 */
	public enum StoreSection {
		FEATURED("Featured", "featured = 1 AND is_chapter = 0 AND published = 1", "publication_date DESC"),
		NEW("New", "new = 1 AND is_chapter = 0 AND published = 1", "publication_date DESC", 20, -1, false),
		FREE("Free", "free = 1 AND is_chapter = 0 AND published = 1", "random_order"),
		/**
		 * Sorted by web price, then by series title ignoring case, then by volume.
		 */
		ON_SALE("On Sale", buildOnSaleFilter(), "web_sale_price, series_title COLLATE NOCASE, volume"),
        CHAPTERS("Free Chapters!", buildChapterFilter(), "chapter", -1, -1, true),
        VOLUMES("Volumes For Purchase", "is_chapter = 0 AND published = 1", "volume", -1, 1, false);

		private int limit = -1;
        private int offset = -1;
        private boolean chapter = false;
		private String title;
		private String where;
		private String order;
        /**
         * Attached through setRecyclerView. handleLoad reads it to scroll the chapters row.
         */
        private RecyclerView recyclerView;

		StoreSection(String title, String where, String order) {
			this.title = title;
			this.where = where;
			this.order = order;
		}

        StoreSection(String title, String where, String order, int limit, int offset, boolean chapter) {
			this.title = title;
			this.where = where;
			this.order = order;
			this.limit = limit;
            this.offset = offset;
            this.chapter = chapter;
		}

		public String getTitle() {
			return title;
		}

		public String getWhere() {
			return where;
		}

		public String getOrder() {
			return order;
		}

		public int getLimit() {
			return limit;
		}

        public int getOffset() {
            return offset;
        }

        public boolean isChapter() {
            return chapter;
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }

        public void setRecyclerView(RecyclerView view) {
            this.recyclerView = view;
        }
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch (id) {
		case LOADER_ID_PROMO:
			String appSelection = "location LIKE ? and promo_type = \"big\"";
			String[] selectionArgs = { "%" + location + "%" };
			String[] projection = { "_id",
					"imgurl", "link_type",
					"link_type_id", "external_link" };
			loader = new CursorLoader(getActivity(), IxlaTorMetadataProvider.promoUri, projection, appSelection, selectionArgs, null);
			break;
		default:
            StoreSection section = sectionByLoaderId.get(id);
            // Only the where clause and order are passed to the loader. The section's limit and
            // offset are not used here.
            loader = MangaCellAdapter.newCursorLoader(getActivity(), section.getWhere(), null, section.getOrder());
		}
		return loader;
	}

    /**
     * Returns true only when every tracked entry is true. An empty map also yields true.
     */
    private boolean allLoaded() {
        boolean allLoaded = true;
        for (Boolean state : loadedState.values()) {
            allLoaded = state ? allLoaded : false;
        }
        return allLoaded;
    }

    /**
     * Clears the row cursors, takes the section set for the current onSale value, and restarts all
     * row loaders and the promo loader so that new results map through that set. loadedState
     * entries already true stay true.
     */
    public void reloadLoaders() {
        adapter.clearRowCursors();
        adapter.setAllClearImages(true);
        StoreSection[] effectiveSections = onSale ? saleSections.toArray(new StoreSection[sections.size()])
                : sections.toArray(new StoreSection[sections.size()]);
        adapter.setSeriesList(effectiveSections);
        for (Integer id : loaderIds) {
            getLoaderManager().restartLoader(id, null, this);
        }
        getLoaderManager().restartLoader(LOADER_ID_PROMO, null, this);
    }

    public void handleLoad(Loader<Cursor> loader, Cursor cursor) {
        int loaderId = loader.getId();
        // The index stays -1 when the loader has no row in the current set. For example, with
        // onSale true, LOADER_ID_NEW maps to row 1, while FEATURED stays at -1.
        int index = -1;
        if (onSale) {
            if (saleIndexByLoaderId.containsKey(loaderId)) {
                index = saleIndexByLoaderId.get(loaderId);
            }
        } else {
            if (indexByLoaderId.containsKey(loaderId)) {
                index = indexByLoaderId.get(loaderId);
            }
        }
        switch (loaderId) {
            case LOADER_ID_PROMO:
                // Promo handling works the same way as showPromos in the list fragment: the pages
                // are cleared, one page is added per row, and the action for an external link
                // comes from external_link.
                promoFlipper.stopFlipping();
                promoFlipper.removeAllViews();
                int count = cursor.getCount();
                if (count > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String id = cursor.getString(COL_PROMO_ID);
                        String imgUrl = cursor.getString(COL_PROMO_IMG_URL);
                        String linkType = cursor.getString(COL_PROMO_LINK_TYPE);
                        String linkTypeId = linkType.equals("external") ? cursor.getString(COL_PROMO_EXTERNAL_LINK) : cursor.getString(COL_PROMO_LINK_TYPE_ID);
                        PromoItemView itemView = new PromoItemView((Context) host);
                        itemView.setAdjustViewBounds(true);
                        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        itemView.applyWidthRatio(promoFlipper, 1.0, !AppConfig.lowMemoryDevice);
                        itemView.setImageIfChanged(id, imgUrl, R.drawable.loader_big_promo);
                        itemView.setAction(linkType, linkTypeId);
                        itemView.loadImage(null);
                        promoFlipper.addView(itemView);
                        cursor.moveToNext();
                    }
                }
                promoFlipper.startFlipping();
                break;
            case LOADER_ID_ON_SALE:
                int saleCount = cursor.getCount();
                boolean reload = false;
                // The set is switched in only two cases: sale items while not in sale mode, and no
                // sale items while in sale mode. Any other result keeps the current set.
                if (saleCount > 0 && ! onSale) {
                    reload = true;
                    onSale = true;
                } else if (saleCount == 0 && onSale) {
                    reload = true;
                    onSale = false;
                }
                // Switching between the sale and regular section sets needs a full reload
                if (reload) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            reloadLoaders();
                        }
                    };
                    Handler handler = new Handler();
                    // The Handler is bound to the looper of the thread running the callback. The
                    // full restart is posted 100 ms later instead of being done inside
                    // onLoadFinished.
                    handler.postDelayed(runnable, 100);
                } else {
                    // When nothing switches, ON_SALE's cursor fills row 0 of the sale set. In the
                    // regular set its index is -1, so it is ignored.
                    if (index >= 0) {
                        adapter.setRowClearImages(index, true);
                        adapter.setRowCursor(index, cursor);
                    }
                }
                break;
            default:
                int lastDownloadablePosition = -1;
                // The row is marked as loaded before the network check, so it counts towards
                // allLoaded even when offline.
                loadedState.put(loaderId, true);
                // When offline, the progress check is skipped, and the dialog appears only on the
                // first change into lost-connection mode.
                if (!AppHelper.isNetworkConnected((Context) host) && AppHelper.getAppMode() != MODE_LOST_CONNECTION) {
                            AppHelper.showNoConnectionDialog((Context) host);
                            AppHelper.setAppMode(MODE_LOST_CONNECTION);
                } else {
                    // Progress is dismissed when every tracked row has loaded and any row has items,
                    // whichever row finishes last.
                    hasRows = hasRows || cursor.getCount() > 0;
                    if (allLoaded() && hasRows) {
                        AppHelper.dismissProgress();
                        AppHelper.setAppMode(MODE_LOADED);
                    }
                }
                if (LOADER_ID_CHAPTERS == loaderId) {
                    // Position of the last chapter in the leading run of downloadable chapters
                    int loadedChapters = 0;
                    // Example: if the chapters are downloadable, downloadable, not downloadable,
                    // downloadable, the walk stops at the third, giving lastDownloadablePosition
                    // 1.
                    if (cursor.getCount() > 0) {
                        boolean keepGoing = true;
                        cursor.moveToFirst();
                        while (keepGoing && !cursor.isAfterLast()) {
                            MangaIssue issue = MangaIssue.fromCursor((Activity) host, cursor);
                            if (issue.canDownload()) {
                                lastDownloadablePosition = loadedChapters;
                                loadedChapters += 1;
                                cursor.moveToNext();
                            } else {
                                keepGoing = false;
                            }
                        }
                        // The cursor is rewound to before the first row so the adapter reads it
                        // from the start.
                        cursor.moveToPosition(-1);
                    }
                }
                if (index >= 0) {
                    adapter.setRowClearImages(index, true);
                    adapter.setRowCursor(index, cursor);
                    // The row is scrolled only when the position is further than any seen before,
                    // so later smaller results do not move it back.
                    if (lastDownloadablePosition > maxCount) {
                        maxCount = lastDownloadablePosition;
                        int cellSize = MangaCellAdapter.cellWidth;
                        int cellSpacing = MangaCellAdapter.cellSpacing;
                        // Example with a cell width of 100 and spacing of 10: maxCount 1 gives 90,
                        // which scrolls; maxCount 0 gives -10, which does not.
                        if ((maxCount * cellSize - cellSpacing) > 0) {
                            StoreSection section = adapter.getSeriesMap().get(index);
                            RecyclerView view = section.getRecyclerView();
                            // The view is null until a RecyclerView has been attached to the
                            // section.
                            if (view != null) {
                                RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                                if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(maxCount, MangaCellAdapter.cellSpacing);
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoad(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		switch (loader.getId()) {
		case LOADER_ID_PROMO:
			promoFlipper.stopFlipping();
			promoFlipper.removeAllViews();
			break;
		default:
			// A reset of any row loader clears images and cursors for every row, not just that
			// row.
			adapter.setAllClearImages(true);
			adapter.clearRowCursors();
			break;
		}
	}
}
