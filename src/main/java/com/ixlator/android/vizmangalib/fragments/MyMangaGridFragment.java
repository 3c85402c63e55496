/*
 * Shows unpublished issues (published = 0) ordered by issue_date in a grid backed by
 * MyMangaAdapter in online mode. Loader 1 delivers the cursor, and every new cursor or reset
 * switches the adapter back to placeholder covers. Any change in scroll state turns placeholders
 * off, and when scrolling comes to rest each row currently laid out in the grid has its cover
 * asked to load again.
 */
package com.ixlator.android.vizmangalib.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.adapters.MyMangaAdapter;

public class MyMangaGridFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
    private static final String TAG = MyMangaGridFragment.class.getSimpleName();

    private MyMangaAdapter mAdapter = null;
    private GridView mGridView;

    public void handleLoadResult(Loader<Cursor> loader, Cursor cursor)
    {
        // Set before the swap so rows bound from the new cursor start with placeholder covers.
        mAdapter.setShowPlaceholder(true);
        mAdapter.swapCursor(cursor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
    {
        return MyMangaAdapter.createLoader(getActivity(), "published = 0", null, "issue_date");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View v = inflater.inflate(AppResources.LayoutRes.my_manga_gridview, container, false);

       mGridView = (GridView) v.findViewById(AppResources.IdRes.my_manga_gridview);
        mAdapter = new MyMangaAdapter(getActivity());
        // Online mode is set before the adapter is given to the grid, so the grid's first binding
        // already uses it.
        mAdapter.setOnlineMode(getActivity(), true);
        mGridView.setAdapter(mAdapter);

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Runs for every scroll state, including idle, so placeholders stay off until the
                // next cursor arrives.
                mAdapter.setShowPlaceholder(false);
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // once scrolling stops, refresh the covers of the visible items
                    int count = mGridView.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View v = mGridView.getChildAt(i);
                        // Children whose view or tag is missing are skipped rather than cast.
                        if (v != null) {
                            MyMangaAdapter.MyMangaViewHolder holder = (MyMangaAdapter.MyMangaViewHolder) v.getTag();
                            if (holder != null)
                                holder.cover.loadImage(null);
                        }
                    }
                }
            }
        });

        // The grid and adapter exist before this call, so a cursor delivered at once from an
        // existing loader can be bound.
        getLoaderManager().initLoader(1, null, this);


        return v;
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor)
    {
        handleLoadResult(loader, (Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // Placeholders are turned back on before the cursor is removed, matching the state a fresh
        // load starts in.
        mAdapter.setShowPlaceholder(true);
        mAdapter.swapCursor(null);
    }
}
