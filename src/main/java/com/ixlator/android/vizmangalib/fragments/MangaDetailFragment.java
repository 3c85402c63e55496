/*
 * Shows the details of one manga issue. A caller sets the mode and the action bar flag, then calls
 * loadByMangaId or loadByRowId, which starts loader 1. onCreateLoader queries the manga table by
 * id or _id, and onLoadFinished passes the cursor to showManga, which fills the ViewHolder kept as
 * the root view's tag. The see-more controls open the issue's series, either in a
 * SeriesViewFragment present in the layout or in a new SeriesViewActivity. The download progress
 * receiver is unregistered on each rebind and when the view is destroyed.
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
import android.support.v4.content.LocalBroadcastManager;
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
import com.ixlator.android.vizmangalib.activities.SeriesViewActivity;
import com.ixlator.android.vizmangalib.adapters.DownloadProgressReceiver;
import com.ixlator.android.vizmangalib.adapters.PurchaseButtonHelper;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;
import com.ixlator.android.vizmangalib.ui.VizRemoteImageView;

public class MangaDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks {

	private static final String TAG = MangaDetailFragment.class.getSimpleName();
	
	/**
	 * A value of -1 means not set; onCreateLoader prefers mangaId when both ids are set.
	 */
	private long rowId = -1;
	private long mangaId = -1;
	private Long seriesId = -1L;
	private String seriesTitle = "_";
	private int mode = -1;
	private boolean showActionBar = true;
	
	public void setMode(int mode){
		this.mode = mode;
	}
	
	/**
	 * initLoader reuses an existing loader 1, so only the first load call builds the query.
	 * Results need onCreateView to have run, because showManga reads the root view's tag.
	 */
	public void loadByRowId(long id) {
		rowId = id;
		getLoaderManager().initLoader(1, null, this);
	}
	
	public void loadByMangaId(long mangaId){
		this.mangaId = mangaId;
		getLoaderManager().initLoader(1, null, this); 	
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		Loader<Cursor> loader = null;
		switch (loaderId) {
		case 1:
			if (-1 != mangaId) {
				loader = new CursorLoader(
					getActivity(),
					IxlaTorMetadataProvider.mangaUri,
					MangaIssue.COLUMNS,
					"id" + " = ?",
					new String[] { String.valueOf(mangaId)},
					null
			);
			}else if (-1 != rowId) {
				loader = new CursorLoader(
					getActivity(),
					IxlaTorMetadataProvider.mangaUri,
					MangaIssue.COLUMNS,
					"_id" + " = ?",
					new String[] { String.valueOf(rowId)},
					null
			);
			}
			// With neither id set, no loader is created and null is returned.
			break;
		}
		return loader;
	}
	
	private View rootView;

	/**
	 * Kept as the root view's tag so that showManga and onDestroyView reach the same views and
	 * receiver.
	 */
	private static class ViewHolder{
		VizRemoteImageView cover;
		TextView seriesTitle;
		TextView volumeNumber;
		TextView volumeTitle;
		TextView author;
		ImageView rating;
		TextView pages;
		Button buyButton;
		TextView description;	
		TextView moreText;
		Button moreButton;
		DownloadProgressReceiver progressReceiver;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(AppResources.LayoutRes.manga_detail_view, container, false);
		ViewHolder holder = new ViewHolder();
		holder.cover = (VizRemoteImageView) rootView.findViewById(AppResources.IdRes.thumb);
		holder.seriesTitle = (TextView) rootView.findViewById(AppResources.IdRes.seriesTitle);
		holder.volumeNumber = (TextView) rootView.findViewById(AppResources.IdRes.volumeNumber);
		holder.volumeTitle = (TextView) rootView.findViewById(AppResources.IdRes.volumeTitle);
		holder.author = (TextView) rootView.findViewById(AppResources.IdRes.author);
		holder.rating = (ImageView) rootView.findViewById(AppResources.IdRes.rating);
		holder.pages = (TextView) rootView.findViewById(AppResources.IdRes.pages);
		holder.buyButton = (Button) rootView.findViewById(AppResources.IdRes.buyButton);
		holder.description = (TextView) rootView.findViewById(AppResources.IdRes.desc);
		holder.moreText = (TextView) rootView.findViewById(AppResources.IdRes.moreText);
		holder.moreButton = (Button) rootView.findViewById(AppResources.IdRes.moreButton);
		holder.progressReceiver = new DownloadProgressReceiver(holder.buyButton);
		rootView.setTag(holder);
		
		// The see-more controls stay hidden until showManga has a result.
		holder.moreText.setVisibility(View.INVISIBLE);
		holder.moreButton.setVisibility(View.INVISIBLE);
		
		holder.cover.applyWidthRatio(rootView, 0.40, !AppConfig.lowMemoryDevice);
		return rootView;
	}

	public void showManga(Loader<Cursor> loader, Cursor cursor) {
		final Context context = getActivity();
		ViewHolder holder = (ViewHolder) rootView.getTag();
		switch(loader.getId()) {
		case 1:
			// An empty result closes the host activity.
			if (cursor.moveToFirst()) {
				final MangaIssue issue = MangaIssue.fromCursor(context, cursor);
				// Ids are parsed as numbers; a non-numeric value throws NumberFormatException out
				// of the loader callback.
				mangaId  = Long.parseLong(issue.getIssueId());
				seriesId = Long.parseLong(issue.getMangaSeriesCommonId());
				seriesTitle = issue.getSeriesTitle();
				// Unregistered before binding, so a registration left over from an earlier result
				// on this holder does not persist.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(holder.progressReceiver);
				// The placeholder is set first so that an earlier cover is not shown while the new
				// URL loads.
				holder.cover.setImageResource(AppResources.DrawableRes.empty_manga);
				holder.cover.setImageURL(issue.getThumbUrl());
				
				// Chapters show the series title above a chapter label. Volumes with show_volume
				// set show the series title above a volume label, with the shorter vol_x form in
				// the action bar. Otherwise the series title moves into the volume number line and
				// the title line is hidden. Setting the action bar title needs an
				// AppCompatActivity host.
				if (issue.isChapter()) {
					holder.seriesTitle.setText(seriesTitle);
					holder.seriesTitle.setVisibility(View.VISIBLE);
					holder.volumeNumber.setText(context.getString(AppResources.Strings.chapter_x, issue.getChapter()));
					if (showActionBar) ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(seriesTitle + " " + context.getString(AppResources.Strings.chapter_x, issue.getChapter()));
				}else {
					if (issue.isShowVolume()) {
						holder.seriesTitle.setText(seriesTitle);
						holder.seriesTitle.setVisibility(View.VISIBLE);
						holder.volumeNumber.setText(context.getString(AppResources.Strings.volume_x, issue.getVolume()));
						if (showActionBar) ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(seriesTitle + " " + context.getString(AppResources.Strings.vol_x, issue.getVolume()));
					} else {
						holder.seriesTitle.setVisibility(View.GONE);
						holder.volumeNumber.setText(seriesTitle);
						if (showActionBar) ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(seriesTitle);
					}
				}
				holder.volumeTitle.setText(issue.getTitle());
				holder.author.setText(issue.getAuthor());
				// An empty or null rating leaves the rating image as it was.
				if (issue.getRating() != null && !issue.getRating().equals("")) {
					int ratingDrawable = AppHelper.getRatingDrawable(getActivity(), issue.getRating(), true);
					holder.rating.setImageResource(ratingDrawable);
				}
				// The label is singular only for exactly 1: 1 gives "1 Page", 0 gives "0 Page" and
				// 3 gives "3 Pages".
				holder.pages.setText(issue.getNumPages() + ((issue.getNumPages() > 1) ? " Pages" : " Page"));							
				PurchaseButtonHelper.bind(holder.buyButton, getActivity(), holder.progressReceiver, issue);
				// The button is bound first, then hidden when the issue cannot be downloaded.
				holder.buyButton.setVisibility(
						issue.canDownload() ? View.VISIBLE : View.GONE
						);
				holder.description.setText(issue.getStatusMessage());
				holder.moreText.setText(context.getString(AppResources.Strings.see_more_series_manga, seriesTitle));
			}  else {
					getActivity().finish();
			}
			if (seriesId != null){
				// The listener reads the seriesId field at click time, so it uses the most
				// recently loaded series.
				View.OnClickListener clickFunction = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// In a two-pane layout the series loads in place; otherwise a new activity
						// receives the series id under SERIES_ID.
						final SeriesViewFragment frag = (SeriesViewFragment) getFragmentManager().findFragmentById(AppResources.IdRes.series_view_fragment);
						if (frag != null && frag.isInLayout()){
							frag.loadSeriesByIdColumn(seriesId);
						} else {
							Intent intent = new Intent(context, SeriesViewActivity.class);
							intent.putExtra("SERIES_ID", seriesId);	
							MangaDetailFragment.this.startActivity(intent);
						}
					}
				};
				holder.moreText.setOnClickListener(clickFunction);
				holder.moreButton.setOnClickListener(clickFunction);		
				// When mode is 1 or the vizAppId check holds, the controls stay hidden even though
				// their listeners are set.
				if (mode == 1 || AppConfig.vizAppId == "5") {
					holder.moreText.setVisibility(View.INVISIBLE);
					holder.moreButton.setVisibility(View.INVISIBLE);		
				} else {
					holder.moreText.setVisibility(View.VISIBLE);
					holder.moreButton.setVisibility(View.VISIBLE);
				}
			} else {
				holder.moreText.setVisibility(View.INVISIBLE);
				holder.moreButton.setVisibility(View.INVISIBLE);
			}
			break;
		}		
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		showManga(loader, (Cursor) cursor);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}
	
	@Override
	public void onDestroyView() {
		// the progress receiver holds this view's button
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(((ViewHolder) rootView.getTag()).progressReceiver);
		super.onDestroyView();
	}

	/**
	 * When false, showManga leaves the action bar title alone, so the host need not be an
	 * AppCompatActivity. Set it before results arrive.
	 */
	public void setShowActionBar(boolean val){
		showActionBar = val;
	}

}
