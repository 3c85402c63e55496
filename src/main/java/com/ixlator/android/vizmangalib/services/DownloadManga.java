/*
 * Downloads every page of one manga to local storage and records the result in the database.
 * startDownload sets pending_action to 1 and queues this service; the handler asks the API for
 * page URLs in rounds starting at a page index, saves each page, and broadcasts progress after
 * each saved page. A round that stops on a failed page resumes at that page in the next round, and
 * after 50 rounds that make no progress the download is abandoned. A finished download writes
 * downloaded, size and the blank-first-page flag through ModifyDatabase and posts a notification;
 * an abandoned one sets pending_action to 2 and hands the manga to DeleteManga to remove the
 * partial files.
 */
package com.ixlator.android.vizmangalib.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixlator.android.vizmangalib.ApiClient;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.AppResources;
import com.ixlator.android.vizmangalib.activities.MyMangaActivity;
import com.ixlator.android.vizmangalib.datastore.PageCache;
import com.ixlator.android.vizmangalib.datastore.StorageUtils;
import com.ixlator.android.vizmangalib.datastore.IxlaTorMetadataProvider;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadManga extends IntentService {
    private static final String LOG_TAG = DownloadManga.class.getSimpleName();

    /**
     * Outcome of one round, carried into the next: status doubles as the resume page, while
     * blankFirstPage and totalBytes accumulate across rounds.
     */
    private class DownloadResult {
        // next page to download, or -1 once the download is complete
        int status;
        long bytesThisRun;
        long totalBytes;
        /**
         * Set when page 0 saves fewer than 5000 bytes.
         */
        boolean blankFirstPage;

        public DownloadResult() {
            this.status = 0;
            this.bytesThisRun = 0;
            this.totalBytes = 0;
            this.blankFirstPage = false;
        }

        public boolean isComplete() {
            return status == -1;
        }

        public void markComplete() {
            status = -1;
        }
    }

    public DownloadManga() {
        super(LOG_TAG);
    }

    /**
     * Integer percent, truncated; e.g. 3 of 7 gives 300 / 7 = 42. The caller passes a total
     * greater than zero.
     */
    private static int progressPercent(int done, int total) {
        return done * 100 / total;
    }

    /**
     * Returns the byte count PageCache reports for the saved page, or 0 when opening or saving
     * throws; callers treat 0 as a failed page.
     */
    private long downloadPage(String mangaId, int pageNum, String pageUrl) {

        long pageLength = 0;
        try {
            HttpURLConnection mangaPageConn = AppHelper.openConnection("GET", pageUrl);
            pageLength = PageCache.saveStreamAsPage(this, mangaId, pageNum, mangaPageConn.getInputStream());
        } catch (Throwable t) {
            Log.d(LOG_TAG, "download for manga " + mangaId + " failed at page " + pageNum);

        }
        return pageLength;
    }

    /**
     * Rounds repeat until one completes. tryCount drops only on rounds that end at the same page
     * they began and is never restored, so 50 such rounds in total end the loop. Example: round
     * one from page 0 stops at page 7 and becomes lastDownload; two later rounds that both stop at
     * 7 leave tryCount at 48.
     */
    private DownloadResult downloadAllPages(String mangaId, boolean isTablet) {
        DownloadResult lastDownload = new DownloadResult();
        lastDownload.bytesThisRun = 0;
        lastDownload.totalBytes = 0;
        lastDownload.status = 0;
        lastDownload.blankFirstPage = false;
        int tryCount = 50;

        DownloadResult thisDownload;
        do {
            thisDownload = downloadPages(mangaId, isTablet, lastDownload);
            if (thisDownload.isComplete())
                return thisDownload;

            // Only rounds that advance replace lastDownload, so totalBytes is not counted twice; a
            // round that ends where it started has saved no bytes.
            if (thisDownload.status == lastDownload.status)
                tryCount--;
            else
                lastDownload = thisDownload;
        } while (tryCount > 0);
        // The last incomplete round, which onHandleIntent treats as failure.
        return thisDownload;
    }

    /**
     * Page numbers are absolute: the round starts at lastDownload.status, and the server is asked
     * for URLs from that page on.
     */
    private DownloadResult downloadPages(String mangaId, boolean isTablet, DownloadResult lastDownload) {
        int i = lastDownload.status;
        List<String> urls = fetchPageUrls(mangaId, i, isTablet);
        long currentDownloadBytes = 0;
        long pastDownloadBytes = lastDownload.totalBytes;
        DownloadResult downloadResult = new DownloadResult();
        downloadResult.blankFirstPage = lastDownload.blankFirstPage;

        // No URLs, from a failed request or an empty list, leaves status at the start page, which
        // downloadAllPages counts as a round without progress.
        if (urls == null || urls.size() == 0) {
            downloadResult.status = i;
            downloadResult.bytesThisRun = 0;
            downloadResult.totalBytes = pastDownloadBytes + 0;
            return downloadResult;
        }
        boolean success = true;
        // Used only for the progress percentage, e.g. resuming at page 7 with 13 URLs gives 20.
        int finalPage = i + urls.size();

        for (String pageUrl: urls) {
            long bytes = downloadPage(mangaId, i, pageUrl);
            currentDownloadBytes += bytes;
            if (bytes == 0) {
                // Any failure, the last page's too, stops the round at that page.
                success = false;
                break;
            } else if (i == 0) {
                // Only page 0 is measured; a blank result stays set in later rounds because it is
                // copied from lastDownload.
                if (bytes < 5000) {
                    downloadResult.blankFirstPage = true;
                }
            }
            // Broadcasting download progress
            Intent mangaDownloadProgress = new Intent("downloaded_page_for_manga_" + mangaId);
            mangaDownloadProgress.putExtra("progress", progressPercent(i, finalPage));
            LocalBroadcastManager.getInstance(this).sendBroadcast(mangaDownloadProgress);
            i++;
        }

        if (success) {
            downloadResult.markComplete();
            downloadResult.bytesThisRun = currentDownloadBytes;
            downloadResult.totalBytes = pastDownloadBytes + currentDownloadBytes;
            return downloadResult;
        } else {
            // i is the page that failed, so the next round retries it first.
            downloadResult.status = i;
            downloadResult.bytesThisRun = currentDownloadBytes;
            downloadResult.totalBytes = pastDownloadBytes + currentDownloadBytes;
            return downloadResult;
        }
    }

    /**
     * Returns null when the request fails or the reply lacks ok == 1 with a data3 array; an empty
     * list is also possible.
     */
    private List<String> fetchPageUrls(String mangaId, int startPage, boolean isTablet) {
        List<String> urls = null;
        List<NameValuePair> params = AppHelper.getAuthParams(this, true);
        // Without auth params the request still goes out, carrying only manga_id and start_page.
        if (params == null) {
            params = new ArrayList<NameValuePair>(2);
        }
        params.add(new BasicNameValuePair("manga_id", mangaId));
        params.add(new BasicNameValuePair("start_page", String.valueOf(startPage)));
        // Metadata is requested only with the first batch, the one starting at page 0.
        if (startPage == 0) {
            params.add(new BasicNameValuePair("metadata", "true"));
        }
        
        JSONObject mangaUrlResponse = ApiClient.fetchJsonWithPost(ApiClient.mangaUrlUrl, params, isTablet);
        try {
            // org.json get throws on a missing key, so an absent data3 reaches the catch and urls
            // stays null.
            if (mangaUrlResponse.getInt("ok") == 1 && mangaUrlResponse.get("data3") != null) {
                JSONArray jArr = mangaUrlResponse.getJSONArray("data3");
                urls = new ArrayList<String>(jArr.length());
                for (int i=0; i < jArr.length(); ++i) {
                    urls.add(jArr.getString(i));
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Problem fetching manga page urls...");
        }

        // A separate try, so a metadata problem never discards URLs already parsed. The file is
        // fetched whenever the reply has a metadata entry.
        try {
            if (mangaUrlResponse.get("metadata") != null) {
                HttpURLConnection connection = AppHelper.openConnection("GET", mangaUrlResponse.getString("metadata"));
                // try-with-resources closes the stream before finally disconnects the connection.
                try (InputStream inputStream = connection.getInputStream()) {
                    PageCache.saveMetadata(this, mangaId, inputStream);
                } finally {
                    connection.disconnect();
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Problem fetching metdata.json...");
        }

        return urls;
    }

    private void showDownloadedNotification() {
        Intent resultIntent = new Intent(this, MyMangaActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent made for request code 0.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this,0, resultIntent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(resultPendingIntent)
                .setSmallIcon(AppHelper.getNotificationIcon())
                .setAutoCancel(true)
                .setTicker(this.getString(AppResources.Strings.manga_downloaded_notification_ticker))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(this.getString(AppResources.Strings.manga_downloaded_notification_title))
                .setContentText(this.getString(AppResources.Strings.manga_downloaded_notification_content));

        // The id is fixed at 1, so each finished download replaces the previous notification.
        notificationManager.notify(1, builder.build());
    }

    /**
     * With no writable external storage it shows a dialog and queues nothing. Otherwise
     * pending_action is set to 1 before the download is queued.
     */
    public static void startDownload(Context context, boolean subscription, String mangaId) {
        if (!StorageUtils.isExternalStorageAvailable(true)) {
            AppHelper.showMessageDialog(context, context.getString(AppResources.Strings.external_storage_not_available_message));
        } else {
            Intent modifyDB = new Intent(context, ModifyDatabase.class);
            if (subscription) {
                modifyDB.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.subscriptionMangaUri.toString());
                modifyDB.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, new String[]{"pending_action"});
                modifyDB.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[]{String.valueOf(1)});
                modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION, "id = ? ");
            } else {
                modifyDB.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.mangaUri.toString());
                modifyDB.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, new String[]{"pending_action"});
                modifyDB.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[]{String.valueOf(1)});
                modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION, "id = ? ");
            }
            modifyDB.putExtra(ModifyDatabase.EXTRA_OPERATION, 1);
            modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION_ARGS, new String[] { mangaId });
            context.startService(modifyDB);

            // Queued after the database update; onHandleIntent skips the work if the row already
            // reads downloaded = 1.
            Intent downloadManga = new Intent(context, DownloadManga.class);
            downloadManga.putExtra("manga_id", mangaId);
            downloadManga.putExtra("subscription_manga", subscription);
            context.startService(downloadManga);
        }
    }

    /**
     * Expects markPendingDelete to have been queued first, since DeleteManga deletes only rows
     * whose pending_action is 2.
     */
    private void requestMangaDelete(String mangaId, boolean subscription, Context context) {
        Intent deleteManga = new Intent(context, DeleteManga.class);
        deleteManga.putExtra("manga_id", mangaId);
        deleteManga.putExtra("subscription_manga", subscription);
        context.startService(deleteManga);
    }

    /**
     * Column order differs between the branches, but names and values stay paired by index. The
     * subscription branch does not store blankFirstPage.
     */
    private void updateDownloadState(String mangaId, boolean subscription, Context context, long volumeSize, boolean blankFirstPage) {
        Intent modifyDB = new Intent(context, ModifyDatabase.class);
        modifyDB.putExtra(ModifyDatabase.EXTRA_OPERATION, 1);

        if (subscription) {
            modifyDB.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.subscriptionMangaUri.toString());
            modifyDB.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, new String[]{"downloaded", "pending_action", "volume_size"});
            modifyDB.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[]{"1", String.valueOf(0), String.valueOf(volumeSize)});
            modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION, "id = ? ");
            modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION_ARGS, new String[]{mangaId});
        } else {
            modifyDB.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.mangaUri.toString());
            modifyDB.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, new String[]{"downloaded", "volume_size", "pending_action", "blank_first_page"});
            modifyDB.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[]{"1", String.valueOf(volumeSize), String.valueOf(0), blankFirstPage ? "1" : "0"});
            modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION, "id = ? ");
            modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION_ARGS, new String[]{mangaId});
        }
        context.startService(modifyDB);
    }

    /**
     * Sets only pending_action to 2; downloaded and volume_size are left as they are.
     */
    private void markPendingDelete(String mangaId, boolean subscription, Context context) {
        Intent modifyDB = new Intent(context, ModifyDatabase.class);

        modifyDB.putExtra(ModifyDatabase.EXTRA_OPERATION, 1);
        modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION_ARGS, new String[] { mangaId });
        if (subscription) {
            modifyDB.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.subscriptionMangaUri.toString());
        } else {
            modifyDB.putExtra(ModifyDatabase.EXTRA_URI, IxlaTorMetadataProvider.mangaUri.toString());
        }
        modifyDB.putExtra(ModifyDatabase.EXTRA_COLUMN_NAME, new String[]{"pending_action"});
        modifyDB.putExtra(ModifyDatabase.EXTRA_NEW_VALUE, new String[]{String.valueOf(2)});
        modifyDB.putExtra(ModifyDatabase.EXTRA_SELECTION, "id = ? ");
        context.startService(modifyDB);
    }


    /**
     * Reads the downloaded column of the first matching row; true only for the value 1, and false
     * when no row matches.
     */
    public static boolean isDownloaded(Context context, boolean subscription, String mangaId) {
        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[] {
                    mangaId
            };
            if (subscription) {
                cursor = context.getContentResolver().query(
                        IxlaTorMetadataProvider.subscriptionMangaUri,
                        new String[] {
                                "downloaded"
                        }, "id = ?", selectionArgs, null);
            } else {
                cursor = context.getContentResolver().query(
                        IxlaTorMetadataProvider.mangaUri,
                        new String[] {
                                "downloaded"
                        }, "id = ?", selectionArgs, null);
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(0) == 1;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String mangaId = intent.getStringExtra("manga_id");
        boolean subscription = intent.getBooleanExtra("subscription_manga", false);
        boolean tablet = AppHelper.isTablet(this);
        // A null id or a manga that is already downloaded is ignored.
        if (mangaId != null && !isDownloaded(this, subscription, mangaId)) {
            DownloadResult dl = downloadAllPages(mangaId, tablet);
            Log.d(LOG_TAG, "Download finished with blank first page: " + dl.blankFirstPage);

            // An incomplete result leaves partial pages on disk, so the row is marked and
            // DeleteManga is queued to remove them.
            if (dl.isComplete()) {
                updateDownloadState(mangaId, subscription, this, dl.totalBytes, dl.blankFirstPage);
                showDownloadedNotification();
            } else {
                markPendingDelete(mangaId, subscription, this);
                requestMangaDelete(mangaId, subscription, this);
            }
        }
    }
}
