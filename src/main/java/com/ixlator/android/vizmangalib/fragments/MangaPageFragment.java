/*
 * Shows one manga page, whose id, page number and display flags come from the fragment's
 * arguments. Each view creation first records the screen size in static fields shared by all
 * instances. A local page can be loaded directly on the UI thread when the arguments ask for it.
 * Otherwise a PageLoadTask loads it in the background and hides the progress bar when done. All
 * background decodes go through one class-wide lock. Destroying the view cancels the task, and any
 * bitmap that will not be shown is recycled.
 */
package com.ixlator.android.vizmangalib.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixlator.android.vizmangalib.AppResources.IdRes;
import com.ixlator.android.vizmangalib.AppResources.LayoutRes;
import com.ixlator.android.vizmangalib.datastore.PageCache;
import com.ixlator.android.vizmangalib.ui.PagingController;
import com.ixlator.android.vizmangalib.ui.TouchImageView;

import java.lang.ref.WeakReference;

public class MangaPageFragment extends Fragment {
	/**
	 * Every instance overwrites these in onCreateView, and decodeBitmap reads them, so a page is
	 * sized to the screen measured most recently.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static final String TAG = MangaPageFragment.class.getSimpleName(); 
	
	private PageLoadTask pageLoadTask = null;

	private String mangaId;
	private int virtualPageNum;
	private boolean lastPage;
	private boolean loadInUi;
	private boolean landscapeMode;
	private boolean rightToLeft;
	private boolean remote;

	/**
	 * Being static and synchronized, this locks on the class, so only one page decodes at a time
	 * across all fragments.
	 */
	private static synchronized Bitmap decodeBitmap(PageLoadTask task, Context context, String mangaId, int virtualPageNum, boolean lastPage, boolean landscapeMode, boolean rightToLeft, boolean remote) {
		Bitmap bitmap = null;
		
		// A task may be cancelled while it waits for the lock, and then it skips the load
		// entirely.
		if (!task.isCancelled()) {
			bitmap = PageCache.loadPage(context, mangaId, virtualPageNum, screenWidth, screenHeight, lastPage, landscapeMode, rightToLeft, remote);
		}
		
		// sometimes it takes us so long to get the page that we're canceled by the time we come out
		// in this case we need to release the bitmap
		if (task.isCancelled() && bitmap != null) {
			// Nothing will display this bitmap, so its pixel memory is freed at once instead of
			// waiting for garbage collection.
			bitmap.recycle();
			bitmap = null;
		}
		
		return bitmap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		mangaId = args.getString("manga_id");
		virtualPageNum = args.getInt("virtual_page_num");
		lastPage = args.getBoolean("last_page");
		loadInUi = args.getBoolean("load_in_ui");
		landscapeMode = args.getBoolean("landscape_mode");
		rightToLeft = args.getBoolean("rtl");
		remote = args.getBoolean("remote");

		final FragmentActivity activity = getActivity();
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		View v = inflater.inflate(LayoutRes.manga_view_pager_page_fragment_view, container, false);
		TouchImageView pageImageView = (TouchImageView) v.findViewById(IdRes.page_image_view);
		ProgressBar progressBar = (ProgressBar) v.findViewById(IdRes.page_progress_bar);
		pageImageView.setLandscapeMode(landscapeMode);
		pageImageView.setRightToLeft(rightToLeft);
		pageImageView.setVirtualPageNum(virtualPageNum);
		// Remote pages always load in the background, whatever load_in_ui says.
		if (loadInUi && !remote) {
			// local pages can be loaded right here
			pageImageView.setImageBitmap(PageCache.loadPage(activity, mangaId, virtualPageNum, screenWidth, screenHeight, lastPage, landscapeMode, rightToLeft, remote));
			pageImageView.touchEnabled = true;
			progressBar.setVisibility(View.GONE);
		} else {
			// load it in the background
			progressBar.setVisibility(View.VISIBLE);
			// The task is an inner class, so it reads landscapeMode, rightToLeft and remote from
			// this fragment when it runs, and only the other three values are copied in.
			pageLoadTask = new PageLoadTask(pageImageView, progressBar,
											mangaId, virtualPageNum, lastPage);
			// The application context is passed, so the task does not hold on to the activity.
			pageLoadTask.execute(getActivity().getApplicationContext());
			// Touch stays off until onPostExecute shows the bitmap.
			pageImageView.touchEnabled = false;
		}
		if (activity instanceof View.OnClickListener) {
			pageImageView.setOnClickListener((View.OnClickListener) activity);
		}
		if (activity instanceof PagingController) {
			pageImageView.setPagingController((PagingController) activity);
		}
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// cancel the load task if we are within it
		if (pageLoadTask != null) {
			// Passing true interrupts a running task, and decodeBitmap's cancellation check then
			// recycles any page it has already loaded.
			pageLoadTask.cancel(true);
			pageLoadTask = null;
		}
	}

	private class PageLoadTask extends AsyncTask<Context, Void, Bitmap> {
		/**
		 * Weak references let the views be collected if the fragment goes away before the load
		 * finishes.
		 */
		private final WeakReference<ProgressBar> progressBarRef;
		private final WeakReference<TouchImageView> imageViewRef;
		private String mangaId; 
		private int virtualPageNum; 
		private boolean lastPage;

		public PageLoadTask(TouchImageView pageImageView, ProgressBar progressBar,
							String mangaId, int virtualPageNum, boolean lastPage) {
			imageViewRef = new WeakReference<TouchImageView>(pageImageView); 
			progressBarRef = new WeakReference<ProgressBar>(progressBar);
			this.virtualPageNum = virtualPageNum;
			this.lastPage = lastPage;
			this.mangaId = mangaId;
		}

		@Override
		protected Bitmap doInBackground(Context... params) {
			Context context = params[0];
			Bitmap bitmap = null;

			// If memory runs out, the task returns null, so no image is shown and the progress bar
			// stays visible.
			System.gc();
			try {
				bitmap = decodeBitmap(this, context, mangaId, virtualPageNum, lastPage, landscapeMode, rightToLeft, remote);
			} catch (OutOfMemoryError e) {
				System.gc();
			}
		    return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A bitmap is only shown if the task was not cancelled and the fragment is still
			// attached.
			if (imageViewRef != null && progressBarRef != null && bitmap != null && !isCancelled() && !isDetached()) {
				TouchImageView pageImageView = imageViewRef.get();
				if (pageImageView != null) {
					pageImageView.reset();
					pageImageView.setImageBitmap(bitmap);
					progressBarRef.get().setVisibility(View.GONE);
					pageImageView.touchEnabled = true;
				}
			} else if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

}
