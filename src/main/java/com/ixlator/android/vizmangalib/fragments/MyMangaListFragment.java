/*
 * Lists unpublished issues (published = 0) ordered by series title ignoring case and then by
 * volume, using a MangaListAdapter that groups rows and is given the series_title column as its
 * series filter. Loader 1 supplies the cursor, which is swapped into the adapter and removed on
 * reset.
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
import android.widget.ListView;

import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.adapters.MangaListAdapter;

public class MyMangaListFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private static final String TAG = MyMangaListFragment.class.getSimpleName();
    /**
     * The selection has no ? placeholders, so there is nothing to bind.
     */
    private static final String[] SELECTION_ARGS = null;

    private MangaListAdapter mAdapter;
    private ListView mListView;

    public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return MangaListAdapter.createLoader(getActivity(), "published = 0", SELECTION_ARGS, "series_title COLLATE NOCASE, volume");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(AppResources.LayoutRes.my_manga_listview, container, false);

        mListView = (ListView) v.findViewById(AppResources.IdRes.my_manga_listview);
        mAdapter = new MangaListAdapter(getActivity());
        // Grouping and the filter column are set before the adapter is given to the list, so the
        // first rows are bound with them.
        mAdapter.setGrouped(getActivity(), true);
        // The argument is the column name series_title, not a series value.
        mAdapter.setSeriesFilter("series_title");
        mListView.setAdapter(mAdapter);

        // Called after the adapter exists, since a cursor from an existing loader can arrive at
        // once and is swapped into mAdapter.
        getLoaderManager().initLoader(1, null, this);

        return v;
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
         handleLoadResult(loader, (Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        mAdapter.swapCursor(null);
    }
}
