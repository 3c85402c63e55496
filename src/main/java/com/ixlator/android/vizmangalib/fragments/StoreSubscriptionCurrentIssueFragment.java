/*
 * Shows the newest issue of a subscription series together with that series' subscription state,
 * and offers subscribing or renewing. The series title comes from a string resource in
 * onCreateView and is stored in a static field that both loaders' queries and the purchase click
 * read. Loader 1 queries the series' issues newest first and binds the first row into a
 * CurrentIssueViewHolder; loader 2 reads the series row with the COLUMNS projection and drives the
 * subscribe button, status message and fine print. The two loaders update separate views, so their
 * results can arrive in either order. The holder's download-progress receiver is unregistered
 * before each rebind and again when the view is destroyed.
 */
package com.ixlator.android.vizmangalib.fragments;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlator.android.vizmangalib.AppConfig;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.MangaIssue;
import com.ixlator.android.vizmangalib.activities.SubscriptionMangaDetailActivity;
import com.ixlator.android.vizmangalib.adapters.DownloadProgressReceiver;
import com.ixlator.android.vizmangalib.adapters.PurchaseButtonHelper;
import com.ixlator.android.vizmangalib.billing.BillingUtils;
import com.ixlator.android.vizmangalib.billing.ProductKind;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;
import com.ixlator.android.vizmangalib.ui.SectionProvider;
import com.ixlator.android.vizmangalib.ui.VizRemoteImageView;

import java.util.Date;
import java.util.HashMap;

public class StoreSubscriptionCurrentIssueFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
	private static final String TAG = StoreSubscriptionCurrentIssueFragment.class.getSimpleName();

	/**
	 * The order of these names is the projection order used by loader 2, and COLUMN_INDEXES
	 * records each name's position in it; adding a name here indexes it through the static block.
	 */
	public static final String[] COLUMNS = {
        "_id",
		"valid_to",
        "subscription_android_product_id",
        "subscription_price",
        "is_auto_renew",
        "published"
	};
    /**
     * Filled once by the static initializer; a lookup of a name not in COLUMNS returns null, and
     * unboxing that null in bindSubscriptionState would throw.
     */
    public static final HashMap<String, Integer> COLUMN_INDEXES = new HashMap<>(COLUMNS.length);

	/**
	 * Static, so every instance shares one value, and the static nested holder reads it when
	 * starting a purchase.
	 */
	private static String mSeriesTitle = null;
	private CurrentIssueViewHolder mHolder;
	private SectionProvider mActivityCallbacks;

	public void handleLoadResult(Loader<Cursor> loader, Cursor cursor)
	{

		switch (loader.getId())
		{
			case 1:
				// An empty result changes nothing: the issue container stays invisible and the
				// progress indicator is not dismissed.
				if( cursor.getCount() > 0 )
				{
					cursor.moveToFirst();
					mHolder.bindCursor(cursor);
					AppHelper.dismissProgress();
					AppHelper.setAppMode(1);
				}
				break;
			case 2:
				if( cursor.getCount() > 0 )
				{
					cursor.moveToFirst();
					mHolder.bindSubscriptionState(cursor);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
	{
		CursorLoader loader = null;
		String where;
		String[] whereArgs;

		switch (i)
		{
			case 1:
                where = "series_title = ? and id != ? ";
                whereArgs = new String[]{mSeriesTitle, "-1"};
				// With issue_date DESC, moveToFirst in handleLoadResult lands on the newest issue.
				loader = new CursorLoader(getActivity(), IxlaTorMetadataProvider.subscriptionMangaUri, MangaIssue.SHORT_COLUMNS, where, whereArgs, "issue_date DESC");
				break;
            case 2:
                where = "title = ?";
                whereArgs = new String[]{mSeriesTitle};
                // COLUMNS is used as the projection so that COLUMN_INDEXES positions match the
                // cursor's columns.
                loader = new CursorLoader(getActivity(), IxlaTorMetadataProvider.subscriptionSeriesUri, COLUMNS, where, whereArgs, null);
                break;
			default:
				break;
		}

		// Returns null for any id other than 1 or 2.
		return loader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // The hosting activity must implement SectionProvider, or this cast throws
        // ClassCastException.
        mActivityCallbacks = (SectionProvider) getActivity();

        // Must be set before the loaders start, because onCreateLoader binds it into both queries.
        mSeriesTitle = this.getString(AppResources.Strings.subscription_series);
		View v = inflater.inflate(AppResources.LayoutRes.store_subscription_current_issue_fragment, container, false);
		// 0.35 is the thumbnail scale the holder passes to applyWidthRatio with the root view.
		mHolder = new CurrentIssueViewHolder(v, getActivity(), 0.35);

		getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(2, null, this);

		return v;
	}

	/**
	 * Runs at class load, before any instance can receive a loader-2 cursor that
	 * bindSubscriptionState reads by column name.
	 */
	static
    {
        for(int i = 0; i < COLUMNS.length; ++i)
        {
            COLUMN_INDEXES.put(COLUMNS[i], i);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor)
    {
        this.handleLoadResult(loader, (android.database.Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {

    }

    @Override
    public void onDestroyView()
    {
        // the holder's progress receiver holds this view's button
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHolder.mProgressReceiver);
        super.onDestroyView();
    }

    /**
     * Holds the views of one current-issue layout and binds an issue cursor and a
     * subscription-state cursor into them; SubscriptionExpandedFragment reuses it with different
     * settings. Views that the layout lacks come back null from findViewById; only the page count,
     * author and rating are checked for null before use.
     */
    public static class CurrentIssueViewHolder
    {
        View mContainer;
        View mRootView;
        VizRemoteImageView mThumb;
        TextView mSeriesTitleView;
        TextView mTitle;
        TextView mDescription;
        ImageView mRating;
        TextView mAuthor;
        TextView mNumPages;
        Button mBuyButton;
        DownloadProgressReceiver mProgressReceiver = null;
        FragmentActivity mActivity;
        private double mThumbScale;
        private boolean mShowDetailsOnClick = true;
        Button mSubscribeButton;
        TextView mStatusMessage;
        TextView mFinePrint;

        public CurrentIssueViewHolder(View view, FragmentActivity activity, double thumbScale)
        {
            mActivity = activity;
            mRootView = view;
            mThumbScale = thumbScale;

            mContainer = view.findViewById(AppResources.IdRes.issue_main_container);
            // Hidden until bindCursor has a row to show.
            mContainer.setVisibility(View.INVISIBLE);

            mThumb = (VizRemoteImageView) view.findViewById(AppResources.IdRes.currentIssueThumb);
            mSeriesTitleView = (TextView) view.findViewById(AppResources.IdRes.subscriptionSeriesTitle);
            mSeriesTitleView.setText(mActivity.getString(AppResources.Strings.subscription_series));

            mTitle = (TextView) view.findViewById(AppResources.IdRes.currentIssueTitle);
            mDescription = (TextView) view.findViewById(AppResources.IdRes.currentIssueDesc);
            mNumPages = (TextView) view.findViewById(AppResources.IdRes.currentIssueNumPages);
            mAuthor = (TextView)view.findViewById(AppResources.IdRes.currentIssueAuthor);
            mRating = (ImageView)view.findViewById(AppResources.IdRes.currentIssueRating);
            mBuyButton = (Button) view.findViewById(AppResources.IdRes.currentIssueBuyButton);

            mSubscribeButton = (Button) view.findViewById(AppResources.IdRes.subscribeSeriesButton);
            mFinePrint = (TextView) view.findViewById(AppResources.IdRes.subscribeSeriesButtonFinePrint);
            mStatusMessage = (TextView) view.findViewById(AppResources.IdRes.subscriptionStatusMessage);
            // One receiver per holder, tied to the buy button and reused on every bind; the owning
            // fragment unregisters it in onDestroyView.
            mProgressReceiver = new DownloadProgressReceiver(mBuyButton);
        }

        /**
         * The cursor must already be positioned on a row holding MangaIssue.SHORT_COLUMNS.
         */
        public void bindCursor(android.database.Cursor cursor)
        {
            mContainer.setVisibility(View.VISIBLE);
            final MangaIssue issue = MangaIssue.fromShortCursor(mActivity, cursor);

            // The empty cover goes in first so a previous issue's image is not shown while the new
            // URL loads.
            mThumb.setImageResource(AppResources.DrawableRes.empty_manga);
            // The last argument is true only when the device is not flagged as low-memory.
            mThumb.applyWidthRatio(mRootView, mThumbScale, !AppConfig.lowMemoryDevice);
            mThumb.setImageURL(issue.getThumbUrl());
            mTitle.setText(issue.getTitle());
            mDescription.setText(issue.getStatusMessage());

            if( mNumPages != null )
                mNumPages.setText(issue.getNumPages() + (issue.getNumPages() > 1 ? " Pages" : " Page"));

            if( mAuthor != null )
                mAuthor.setText(issue.getAuthor());

            // A null or empty rating leaves the image view as it was.
            if( mRating != null && issue.getRating() != null && !issue.getRating().equals("") )
            {
                int resId = AppHelper.getRatingDrawable(mActivity, issue.getRating(), true);
                mRating.setImageResource(resId);
            }

            // Unregisters the download-progress receiver before PurchaseButtonHelper.bind registers
            // it again for this issue.
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mProgressReceiver);

            PurchaseButtonHelper.bind(mBuyButton, mActivity, mProgressReceiver, issue);
            // The buy button is shown only when the issue can be downloaded.
            mBuyButton.setVisibility(issue.canDownload() ? View.VISIBLE : View.GONE);

            // Read at bind time, so setShowDetailsOnClick must be called before bindCursor to take
            // effect.
            if( mShowDetailsOnClick )
            {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(view.getContext(), SubscriptionMangaDetailActivity.class);
                        // The issue id string is parsed as a long; a non-numeric id throws
                        // NumberFormatException on click.
                        i.putExtra("MANGA_ID", Long.parseLong(issue.getIssueId()));
                        mActivity.startActivity(i);
                    }
                };

                mContainer.setOnClickListener(listener);
                mThumb.setOnClickListener(listener);
            }
        }

        public void setShowDetailsOnClick(boolean showDetailsOnClick)
        {
            mShowDetailsOnClick = showDetailsOnClick;
        }

        /**
         * The cursor must be positioned on a row read with the COLUMNS projection, since columns
         * are found by their COLUMN_INDEXES position.
         */
        public void bindSubscriptionState(Cursor cursor)
        {
            boolean canRenew = false;
            // valid_to is multiplied by 1000 to get milliseconds, for example 1,700,000,000
            // becomes 1,700,000,000,000; a stored 0 stays 0 and counts as no expiry date.
            long validTo = cursor.getLong(StoreSubscriptionCurrentIssueFragment.COLUMN_INDEXES.get("valid_to")) * 1000;
            final String productId = cursor.getString(StoreSubscriptionCurrentIssueFragment.COLUMN_INDEXES.get("subscription_android_product_id"));
            final String price = cursor.getString(StoreSubscriptionCurrentIssueFragment.COLUMN_INDEXES.get("subscription_price"));
            String autoRenew = cursor.getString(StoreSubscriptionCurrentIssueFragment.COLUMN_INDEXES.get("is_auto_renew"));
            boolean published = cursor.getInt(StoreSubscriptionCurrentIssueFragment.COLUMN_INDEXES.get("published")) == 1;
            Time t = new Time();
            t.setToNow();

            // Renewal is offered only when an expiry date exists, is_auto_renew is "no" in any
            // case, expiry is less than 28 days away or already past, and the app id is "1".
            // Example: expiry 20 days ahead minus 28 days is 8 days ago, before now, so renewal is
            // offered; expiry 30 days ahead is not.
            if( validTo != 0 && autoRenew.equalsIgnoreCase("no") && validTo - AlarmManager.INTERVAL_DAY*28L < t.toMillis(false) && AppConfig.vizAppId == "1")
                canRenew = true;

            boolean expired = true;

            // Not expired only when an expiry date exists and is not before now; a valid_to of 0
            // always counts as expired.
            if( validTo != 0 && validTo >= t.toMillis(false) )
                expired = false;

            // For a valid_to of 0 this formats the epoch, but that text is used only in the
            // non-expired branches, where valid_to is nonzero.
            CharSequence expiryDate = DateFormat.format("MMMM dd, yyyy", new Date(validTo));

            // The status text is set even while hidden; the fine print and button text depend on
            // the app id, "1" giving the price plus the 12-month text and "3" giving the monthly
            // auto-renew text with the price filled in. Any other id leaves both texts unchanged.
            if (expired)
            {
                mStatusMessage.setVisibility(View.GONE);
                mSubscribeButton.setVisibility(View.VISIBLE);
                mStatusMessage.setText(AppResources.Strings.subscribe_to_series_message);
                if (AppConfig.vizAppId == "1") {
                    mFinePrint.setText(AppResources.Strings.subscribeButtonFinePrint);
                    mSubscribeButton.setText(price + " " + mActivity.getString(AppResources.Strings.subscribe_for_12_months_message));
                }
                else if (AppConfig.vizAppId == "3") {
                    mFinePrint.setText(AppResources.Strings.autoRenewSubscribeButtonFinePrint);
                    mSubscribeButton.setText(mActivity.getString(AppResources.Strings.autorenew_monthly_subscription_message, price));
                }
            }
            else
            {
                // The renew fine print is filled with the formatted expiry date, for example
                // "March 05, 2030" from the MMMM dd, yyyy pattern.
                if (canRenew) {
                    mStatusMessage.setVisibility(View.GONE);
                    mSubscribeButton.setVisibility(View.VISIBLE);
                    mStatusMessage.setText(AppResources.Strings.renew_series_subscription_message);
                    mFinePrint.setText(mActivity.getString(AppResources.Strings.renew_button_fine_print, expiryDate));
                    mSubscribeButton.setText(price + " " + mActivity.getString(AppResources.Strings.renew_for_12_months_message));
                }
                else
                {
                    // App id "3" with is_auto_renew equal to google_play_wsj in any case shows the
                    // renews-automatically text; every other active subscription shows the ends-on
                    // text, both filled with the expiry date.
                    if (AppConfig.vizAppId == "3" && autoRenew.equalsIgnoreCase("google_play_wsj")) {
                        mSubscribeButton.setVisibility(View.GONE);
                        mStatusMessage.setVisibility(View.VISIBLE);
                        mStatusMessage.setText(AppResources.Strings.subscriber_message);
                        mFinePrint.setText(mActivity.getString(AppResources.Strings.subscription_renews_automatically,
                                expiryDate));
                    } else {

                        mSubscribeButton.setVisibility(View.GONE);
                        mStatusMessage.setVisibility(View.VISIBLE);
                        mStatusMessage.setText(AppResources.Strings.subscriber_message);
                        mFinePrint.setText(mActivity.getString(AppResources.Strings.subscription_ends_on_prefix,
                                expiryDate));
                    }
                }
            }

            // This step overrides the visibility set above: when the series is not published, the
            // button and fine print are hidden even if a purchase would otherwise be offered. In
            // the active, non-renewable case it is skipped, so the fine print keeps its earlier
            // visibility.
            if (expired || canRenew) {
                if (published) {
                    mSubscribeButton.setVisibility(View.VISIBLE);
                    mFinePrint.setVisibility(View.VISIBLE);
                    mSubscribeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The product id and price come from the bound row, and the title is
                            // the outer class's static series title.
                            BillingUtils.purchase(mActivity, productId, ProductKind.SubscriptionMangaSeries, price, mSeriesTitle);
                        }
                    });
                }
                else
                {
                    mSubscribeButton.setVisibility(View.GONE);
                    mFinePrint.setVisibility(View.GONE);
                }
            }
        }
    }
}
