/*
 * Decides the state of a row's price button from MangaIssue flags and sets its label, background
 * and click behaviour. The button buys through billing, starts a download, opens the reader, or
 * waits for progress broadcasts. bind tests the flags in a fixed priority order, and each click
 * listener is a new anonymous object holding the activity, button and issue, so every bind
 * replaces the previous listener. In the downloading state the caller's receiver is registered
 * with LocalBroadcastManager, and unregistering it is left to the caller.
 */
package com.ixlator.android.vizmangalib.adapters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.MangaIssue;
import com.ixlator.android.vizmangalib.R;
import com.ixlator.android.vizmangalib.activities.ViewPagerReader;
import com.ixlator.android.vizmangalib.billing.BillingUtils;
import com.ixlator.android.vizmangalib.billing.ProductKind;
import com.ixlator.android.vizmangalib.datastore.StorageUtils;
import com.ixlator.android.vizmangalib.services.DeleteManga;
import com.ixlator.android.vizmangalib.services.DownloadManga;
import com.ixlator.android.vizmangalib.services.RefreshIxlaTorMetadata;

public class PurchaseButtonHelper {

	private static final String TAG = PurchaseButtonHelper.class.getSimpleName();

	/**
	 * When true, bind shows FREE wherever it would show BUY.
	 */
	private static boolean forceFree = false;

	/**
	 * Each state carries its label resource; BUY ignores its label and shows the price.
	 */
	public static enum ButtonState {
		DOWNLOADED(R.string.read),
		DOWNLOADING(R.string.waiting_for_download),
		PURCHASED(R.string.download),
		FREE(R.string.free),
		BUY(R.string.buy);

		private int labelResId;

		ButtonState(int labelResId) {
			this.labelResId = labelResId;
		}
	}

	/**
	 * Subscription issues are bought as SubscriptionMangaVolume, all others as MangaVolume.
	 */
	private static View.OnClickListener createBuyListener(final Activity activity, final MangaIssue issue) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				BillingUtils.purchase(
						activity, 
						issue.getProductId(), 
						issue.isSubscription()
						? ProductKind.SubscriptionMangaVolume
						: ProductKind.MangaVolume, 
						issue.getPrice(),
						issue.getSeriesTitle());
			}
		};
	}

	private static View.OnClickListener createDownloadListener(final Context context, 
			final Button button, final MangaIssue issue) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Checks run in order: network first, then writable storage, and only then is the
				// download started.
				if (!AppHelper.isNetworkConnected(context)) {
					AppHelper.showNoConnectionDialog(context);				
				} else {
					// Called with true here and with false in the read listener.
					boolean canWrite = StorageUtils.isExternalStorageAvailable(true);
					if (!canWrite) {
						AppHelper.showMessageDialog(
								context, 
								context.getString(R.string.external_storage_not_available_message));
						return;
					}
					// Set the button to an alternate state
					button.setText(R.string.waiting_for_download);
					button.setClickable(false);
					
					DownloadManga.startDownload(
							context, 
							issue.isSubscription(), 
							issue.getIssueId());
				}
			}
		};
	}

	private static View.OnClickListener createReadListener(final Context context, 
			final MangaIssue issue) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				boolean canRead = StorageUtils.isExternalStorageAvailable(false);
				if (!canRead) {
					AppHelper.showMessageDialog(
							context, 
							context.getString(R.string.external_storage_not_available_message));
					return;
				}

				// Confirm that the manga exists on disk
				final boolean existsOnDisk = StorageUtils.mangaExists(context, issue.getIssueId());
				if (!existsOnDisk) {
					DeleteManga.requestDelete(
							context, 
							issue.isSubscription(), 
							issue.getIssueId(),
							false);
					AppHelper.showMessageDialog(context, 
							"This manga volume does not exist on disk - please try to download it again.");
					return;
				}

				final SharedPreferences seriesRtl = context.getSharedPreferences("SERIES_RTL", Context.MODE_PRIVATE);
				// Reading direction is stored per series title and defaults to true when no entry
				// exists.
				final boolean rtl = seriesRtl.getBoolean(issue.getSeriesTitle(), true);

				// Only issues with a series common id start the metadata refresh service, with tag
				// 3 and that id.
				if (issue.getMangaSeriesCommonId() != null) {
					Intent refreshIntent = new Intent(context, RefreshIxlaTorMetadata.class);
					refreshIntent.putExtra("METADATA_TAG", 3);
					refreshIntent.putExtra("SERIES_ID", issue.getMangaSeriesCommonId());
					context.startService(refreshIntent);
				}

				final Intent intent = new Intent(context, ViewPagerReader.class);
				// FLAG_ACTIVITY_CLEAR_TOP reuses an existing reader in the task and clears the
				// activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("id", issue.getIssueId());
				intent.putExtra("numpages", issue.getNumPages());
				intent.putExtra("RTL", rtl);
				intent.putExtra("REMOTE", false);
				intent.putExtra("SUBSCRIPTION_MANGA", issue.isSubscription());
				intent.putExtra("SERIES_TITLE", issue.getSeriesTitle());
				intent.putExtra("NEXT_UP", issue.getNextMangaCommonId());
				// Bookmarks are allowed only for volumes, never for chapters.
				intent.putExtra("ALLOW_BOOKMARKS", issue.isChapter() ? false : true);
				intent.putExtra("SKIP_FIRST_PAGE", issue.isBlankFirstPage());
				context.startActivity(intent);
			}
		};
	}

	public static void bind(Button button, Activity activity, 
			BroadcastReceiver receiver, MangaIssue issue) {

		// Starts at BUY, and the first matching test wins: an issue that is both downloaded and
		// purchased gets DOWNLOADED and the read label.
		ButtonState buttonState = ButtonState.BUY;

		if (issue.isDownloaded()) {
			buttonState = ButtonState.DOWNLOADED;
		} else if (issue.isPending()) {
			buttonState = ButtonState.DOWNLOADING;
		} else if (issue.isPurchased()) {
			buttonState = ButtonState.PURCHASED;
		} else if (issue.isFree()) {
			buttonState = ButtonState.FREE;
		} else if (1 == issue.getSourceKind() && !issue.isSubscription()) {
			buttonState = ButtonState.FREE;
		}

		// Force these items to be free
		if (forceFree && buttonState == ButtonState.BUY) {
			buttonState = ButtonState.FREE;
		}

		switch (buttonState) {
		case FREE:
		case PURCHASED:
			// setOnClickListener makes the button clickable again, undoing the disabled state a
			// recycled row may carry from DOWNLOADING.
			button.setText(buttonState.labelResId);
			button.setBackgroundResource(R.drawable.button_orange);

			button.setOnClickListener(createDownloadListener(activity, button, issue));
			break;
		case DOWNLOADED:
			button.setText(buttonState.labelResId);
			button.setBackgroundResource(R.drawable.button_green);

			button.setOnClickListener(createReadListener(activity, issue));
			break;
		case DOWNLOADING:
			// No new listener is set here; the button is disabled, and the receiver listens on
			// "downloaded_page_for_manga_" plus the issue id so progress broadcasts rewrite this
			// button's text.
			button.setClickable(false);
			button.setText(buttonState.labelResId);
			button.setBackgroundResource(R.drawable.button_orange);

			final IntentFilter filter = new IntentFilter("downloaded_page_for_manga_"+issue.getIssueId());
			LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
			break;
		case BUY:
			boolean isAdminBuild = AppHelper.isAdminBuild(activity);
			// Admin builds append "*" to the price and download on click instead of purchasing.
			button.setText(issue.getPrice() + (isAdminBuild ? "*" : ""));
			button.setBackgroundResource(R.drawable.button_red);

			// On admin builds, download on click instead of purchasing
			button.setOnClickListener(isAdminBuild 
					? createDownloadListener(activity, button, issue)
							: createBuyListener(activity, issue));
			break;
		}
	}
}
