/*
 * Shows one subscription issue in detail together with the series' subscription state, reusing
 * StoreSubscriptionCurrentIssueFragment's CurrentIssueViewHolder with a 0.45 thumbnail scale and
 * detail-on-click turned off. Loader 3 starts in onCreateView and reads the series row with the
 * shared COLUMNS projection. Loader 2 starts only when setIssueId supplies an issue id; its row is
 * bound into the holder and its title is copied to the action bar. The holder's progress receiver
 * is unregistered when the view is destroyed.
 */
package com.ixlator.android.vizmangalib.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.MangaIssue;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;

public class SubscriptionExpandedFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    private static final String TAG = SubscriptionExpandedFragment.class.getSimpleName();

    private String mSeriesTitle = null;
    /**
     * -1 means no issue has been chosen; onCreateLoader then returns no loader for id 2.
     */
    private long mIssueId = -1;

    private android.view.View mRootView;
    private StoreSubscriptionCurrentIssueFragment.CurrentIssueViewHolder mIssueHolder;

    /**
     * The id is stored before initLoader, because onCreateLoader reads it into the query. The
     * holder must already exist, since a loaded cursor is bound into it.
     */
    public void setIssueId(long issueId)
    {
        mIssueId = issueId;
        getLoaderManager().initLoader(2, null, this);
    }

    public void handleLoadResult(Loader<android.database.Cursor> loader, android.database.Cursor cursor)
    {

        switch (loader.getId())
        {
            case 2:
                if( cursor.getCount() > 0 )
                {
                    cursor.moveToFirst();
                    // After binding, the issue title is pushed into the activity's action bar
                    // through setTitle.
                    mIssueHolder.bindCursor(cursor);
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mIssueHolder.mTitle.getText());
                }

                break;
            case 3:
                if( cursor.getCount() > 0 )
                {
                    cursor.moveToFirst();
                    mIssueHolder.bindSubscriptionState(cursor);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        CursorLoader loader = null;

        switch (i)
        {
            case 2:
                // Without an issue id no query is built and null is returned.
                if (-1 != mIssueId) {
                    String where = "id = ?";
                    String[] whereArgs = new String[] {String.valueOf(mIssueId)};
                    loader = new CursorLoader(getActivity(), IxlaTorMetadataProvider.subscriptionMangaUri, MangaIssue.SHORT_COLUMNS, where, whereArgs, null);
                }
                break;
            case 3:
            // Uses the same COLUMNS projection as the store fragment, so bindSubscriptionState
            // finds each column by its COLUMN_INDEXES position.
            String where = "title = ?";
            String[] whereArgs = new String[] {mSeriesTitle};
            loader = new CursorLoader(getActivity(), IxlaTorMetadataProvider.subscriptionSeriesUri, StoreSubscriptionCurrentIssueFragment.COLUMNS, where, whereArgs, null);
            default:
                break;
        }

        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Must be set before loader 3 starts, because onCreateLoader binds it into the series
        // query.
        mSeriesTitle = this.getString(AppResources.Strings.subscription_series);

        getLoaderManager().initLoader(3, null, this);

        // Not attached here: the fragment manager adds the returned view to container.
        mRootView = inflater.inflate(AppResources.LayoutRes.subscription_manga_detail_view, container, false);
        mIssueHolder = new StoreSubscriptionCurrentIssueFragment.CurrentIssueViewHolder(mRootView, getActivity(), 0.45);
        // Turned off before any bindCursor call, since this view is already the detail screen.
        mIssueHolder.setShowDetailsOnClick(false);
        return mRootView;
    }
    @Override
    public void onLoadFinished(Loader loader, Object cursor)
    {
        handleLoadResult(loader, (android.database.Cursor) cursor);
    }

    @Override
    public void onDestroyView()
    {
        // the holder's progress receiver holds this view's button
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mIssueHolder.mProgressReceiver);
        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(Loader loader)
    {

    }
}
