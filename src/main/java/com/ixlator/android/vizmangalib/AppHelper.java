/*
 * Static helpers shared across the app: one-time startup work, HTTP connection and auth parameter
 * setup, deep link routing, dialogs shown on the current activity, filling in missing manga
 * records, and small display, time and preference utilities. Startup is gated by shared static
 * state: initialize runs its setup only while refreshDue is set or the store is not loaded
 * (appMode other than 1), then cancels the refresh timer and clears refreshDue. startRefreshTimer
 * arms a one-shot ten-minute timer that sets refreshDue again, so the next initialize call repeats
 * the setup. One progress dialog reference is shared by showStoreProgress, dismissProgress and the
 * error dialogs.
 */
package com.ixlator.android.vizmangalib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixlator.android.vizmangalib.activities.MangaDetailActivity;
import com.ixlator.android.vizmangalib.activities.SeriesViewActivity;
import com.ixlator.android.vizmangalib.activities.WebviewActivity;
import com.ixlator.android.vizmangalib.billing.BillingUtils;
import com.ixlator.android.vizmangalib.datastore.MangaDataStore;
import com.ixlator.android.vizmangalib.datastore.MangaTable;
import com.ixlator.android.vizmangalib.datastore.SeriesDataStore;
import com.ixlator.android.vizmangalib.services.DeleteManga;
import com.ixlator.android.vizmangalib.services.RefreshIxlaTorMetadata;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AppHelper {
    /**
     * Starts true so the first initialize call does the full setup; cancelRefreshTimer clears it
     * and the timer task sets it again.
     */
    private static boolean refreshDue = true;
    /**
     * Timer and task are kept so cancelRefreshTimer can cancel them; scheduleRefreshTimer replaces
     * both references on each call.
     */
    private static Timer refreshTimer;
    private static TimerTask refreshTimerTask;

    /**
     * isStoreLoaded treats 1 as loaded; while it holds any other value, initialize repeats its
     * setup even when refreshDue is false.
     */
    private static int appMode = 0;
    final private static String logTag = AppHelper.class.getSimpleName();
    /**
     * Holds at most one dialog: showStoreProgress overwrites it and dismissProgress dismisses it
     * and resets it to null.
     */
    private static ProgressDialog progressDialog = null;

    public static int getAppMode() {
        return appMode;
    }
    /**
     * Decides from the default display's pixel size, not from the configuration; a square display
     * counts as portrait.
     */
    public static int getScreenOrientation(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        if(dm.widthPixels <= dm.heightPixels){
            return Configuration.ORIENTATION_PORTRAIT;
        }else{
            return Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel, e.g. density 1.5 and 3 dp give
     * 4.5 + 0.5 = 5.0, so 5 px.
     */
    public static int dpToPx(Activity activity, int dp) {
        final float scale = activity.getResources().getDisplayMetrics().density;
        return  (int) (dp * scale + 0.5f);
    }

    /**
     * Matches against the localized rating strings, so the rating must be in that same text; any
     * other value returns 0, and a null rating throws NullPointerException on equals.
     */
    public static int getRatingDrawable(Context context, String rating, boolean isWhite) {
        int balloonResId = 0;
        if (rating.equals(context.getString(AppResources.Strings.rating_a))) {
            balloonResId = isWhite ? AppResources.DrawableRes.rating_a_white30 : AppResources.DrawableRes.rating_a_black30;
        } else if (rating.equals(context.getString(AppResources.Strings.rating_m))) {
            balloonResId = isWhite ? AppResources.DrawableRes.rating_m_white30 : AppResources.DrawableRes.rating_m_black30;
        } else if (rating.equals(context.getString(AppResources.Strings.rating_t))) {
            balloonResId = isWhite ? AppResources.DrawableRes.rating_t_white30 : AppResources.DrawableRes.rating_t_black30;
        } else if (rating.equals(context.getString(AppResources.Strings.rating_tp))) {
            balloonResId = isWhite ? AppResources.DrawableRes.rating_tp_white30 : AppResources.DrawableRes.rating_tp_black30;
        }

        return balloonResId;
    }

    /**
     * Returns the last second of the local day as UTC millis. Example with offset -5 h
     * (-18,000,000 ms): millis 100,000,000 gives local 82,000,000, truncated to 0, end of day
     * 86,399,000, then adding 18,000,000 back gives 104,399,000.
     */
    public static long getEndOfDayMillis(long millis) {
        TimeZone timeZone = TimeZone.getDefault();
        int timeZoneOffset = timeZone.getOffset(millis);
        long localizedMillis = millis + timeZoneOffset;
        long truncatedLocalizedMillis = localizedMillis - (localizedMillis % 86400000L);
        long eodMillis = (truncatedLocalizedMillis + 86400000L - 1000);
        // The offset is looked up again at the end-of-day instant, so a daylight saving change
        // during the day uses the offset in force at that instant.
        return  (eodMillis - timeZone.getOffset(eodMillis));
    }

    /**
     * Only creates and configures the connection; it is not connected, so callers still set the
     * method, write any body and read the response.
     */
    public static HttpURLConnection openConnection(String type, String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        String deviceIdentifier = String.format("%s flame-flame fruits",  ApiClient.appVersionCode);

        // Output is enabled only for the POST or PUT type so other requests carry no body.
        if (type == "POST" || type == "PUT") {
            urlConnection.setDoOutput(true);
        }

        urlConnection.setRequestProperty("X-Devil-Fruit", deviceIdentifier);
        urlConnection.setRequestProperty("Referer", ApiClient.appPackageName);

        // Logs headers at debug level, including the identifier built above.
        Log.d(logTag, String.format("Request properties (%s): %s",  urlStr, urlConnection.getRequestProperties().toString()));

        return urlConnection;
    }

    /**
     * Reads AUTH_PREFRENCES; the token and user_id pair is added only when a user_id is stored,
     * and the token may still be null then.
     */
    public static List<NameValuePair> getAuthParams(Context context, boolean includeInstanceId) {
        List<NameValuePair> urlParams = new ArrayList<>(4);

        SharedPreferences settings = context.getSharedPreferences("AUTH_PREFRENCES", context.MODE_PRIVATE);
        String idToken = settings.getString("trust_user_id_token", null);
        String profileId = settings.getString("user_id", null);
        // ANDROID_ID is always sent as device_token, and also as instance_id when
        // includeInstanceId is true.
        String instanceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if(profileId != null) {
            urlParams.add(new BasicNameValuePair("trust_user_id_token", idToken));
            urlParams.add(new BasicNameValuePair("user_id", profileId));
        }

        if (includeInstanceId)
            urlParams.add(new BasicNameValuePair("instance_id", instanceId));

        urlParams.add(new BasicNameValuePair("device_token", instanceId));

        return urlParams;
    }

    public static void setAppMode(int mode) {
        appMode = mode;
    }

    /**
     * Setup runs when a refresh is due or the store is not loaded; in every case the timer is
     * cancelled and refreshDue cleared afterwards, so calls repeated before the next timer expiry
     * skip setup once appMode is 1.
     */
    public static void initialize(Context context) {

        if (refreshDue || !isStoreLoaded()) {
            FacebookSdk.sdkInitialize(context);
            ApiClient.getAppVersion(context);
            ApiClient.initUrls(context);

            DeleteManga.requestExpiredDelete(context);

            // The last argument is true when no manga rows are stored.
            RefreshIxlaTorMetadata.startRefresh(context, true, MangaTable.countManga(context) == 0);

            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // Memory classes of 42 MB or less mark the device as low memory.
            if(am.getMemoryClass() > 42){
                AppConfig.lowMemoryDevice = false;
            }else{
                AppConfig.lowMemoryDevice = true;
            }

            // debugMode takes the result of the Play Services check, which is false on builds
            // where BillingUtils.isGooglePlay is false.
            AppConfig.debugMode = isPlayServicesAvailable(context);
        }

        cancelRefreshTimer();
    }

    /**
     * Only the three app schemes read the intent data string; any other intent is read for an
     * "apns_url" extra, and a null url does nothing.
     */
    public static void handleDeepLink(Context context, Intent intent) {
        String url = null;
        String scheme = intent.getScheme();

        if(scheme != null && (scheme.equals("vizmangaapp") || scheme.equals("vizwsjapp") || scheme.equals("viznarutoapp"))) {
            url = intent.getDataString();
        } else {
            // assumes this is a notification
            url = intent.getStringExtra("apns_url");
        }

        if (url != null) {
            try {
                if (url.startsWith("vizmangaapp://?series_id=") || url.startsWith("vizwsjapp://?series_id=")
                        || url.startsWith("viznarutoapp://?series_id=")) {
                    Intent deepIntent = new Intent(context, SeriesViewActivity.class);
                    deepIntent.putExtra("SERIES_ID", Long.parseLong(url.substring(url.indexOf("=") + 1)));
                    context.startActivity(deepIntent);
                } else if (url.startsWith("vizmangaapp://?manga_id=") || url.startsWith("vizwsjapp://?manga_id=")
                        || url.startsWith("viznarutoapp://?manga_id=")) {
                    Intent deepIntent = new Intent(context, MangaDetailActivity.class);
                    deepIntent.putExtra("MANGA_ID", Long.parseLong(url.substring(url.indexOf("=") + 1)));
                    context.startActivity(deepIntent);
                } else if (url.startsWith("http")) {
                    Intent linkIntent = new Intent(context, WebviewActivity.class);
                    linkIntent.putExtra("url", url);
                    context.startActivity(linkIntent);
                }
            } catch (NumberFormatException e) {
                // an id that is not a number opens nothing
            }
        }
    }

    /**
     * Uses the context itself when it is an Activity, otherwise the current activity tracked by
     * VizApp; if there is none, no dialog appears.
     */
    public static void showMessageDialog(Context context, String msg) {
       Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = ((VizApp) context.getApplicationContext()).getCurrentActivity();
        }

        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(msg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            builder.show();
        }
    }

    /**
     * Removes from the caller's set every id already stored, so on return mangaIds holds only the
     * ids that were missing. Example: {a, b, c} with b stored sends "a,c".
     */
    public static void fetchMissingMangaData(Context context, Set<String> mangaIds) {
        if (mangaIds != null && mangaIds.size() > 0) {
            // One "?" per id keeps the ids as bound query arguments, e.g. three ids give "id IN
            // (?,?,?)".
            String[] queryPlaceholders = new String[mangaIds.size()];
            Arrays.fill(queryPlaceholders, "?");

            Set<String> storedMangaIds = MangaTable.queryMangaIds(context, "id IN (" + TextUtils.join(",",queryPlaceholders) + ")", mangaIds.toArray(new String[mangaIds.size()]));

            if (storedMangaIds.size() > 0) {
                // first let's remove the stored manga ids:
                for (String mangaId: storedMangaIds)
                    mangaIds.remove(mangaId);
            }

            // Offline, nothing is requested; a null response leaves the table unchanged.
            if (mangaIds.size() > 0 && isNetworkConnected(context)) {
                // all that's left are ids that aren't currently db:
                boolean isTablet = isTablet(context);

                List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
                urlParams.add(new BasicNameValuePair("manga_common_ids", TextUtils.join(",", mangaIds)));

                JSONObject response = ApiClient.fetchJsonWithPost(ApiClient.volumesUrl, urlParams, isTablet);
                if (response != null)
                    MangaTable.syncManga(context, response, MangaTable.MangaSyncType.VOLUMES);
            }
        }
    }

    /**
     * The title layout is inflated without a parent and must be a TextView; the icon goes on the
     * left and the leading space separates it from the text.
     */
    public static void setTitleWithIcon(LayoutInflater inflater, ActionBar actionBar, int icon_id, String actionBarTitle) {
        final int CUSTOM_TITLE_ID = AppResources.LayoutRes.activity_title_with_icon;

        TextView view = (TextView) inflater.inflate(CUSTOM_TITLE_ID, null);
        view.setCompoundDrawablesWithIntrinsicBounds(icon_id, 0, 0, 0);
        view.setText(" " + actionBarTitle);
        // Clearing the standard title leaves only the custom view visible.
        actionBar.setTitle("");
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view);
    }

    public static void setTitleText(LayoutInflater inflater,ActionBar.Tab tab, String actionBarTitle) {
        tab.setText(actionBarTitle);
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    public static void putPreferenceBoolean(Context context, String preferenceName, boolean value) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putBoolean(preferenceName,value);
        prefEditor.commit();
    }
    /**
     * True only when appMode is 1.
     */
    public static boolean isStoreLoaded() {
        return appMode == 1;
    }
    /**
     * A network still connecting counts as connected; no active network gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            NetworkInfo.State state = activeNetwork.getState();
            isConnected = (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING);
        }

        return isConnected;
    }
    /**
     * A missing preference reads as false.
     */
    public static boolean getPreferenceBoolean(Context context, String preferenceName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(preferenceName,false);
    }
    /**
     * After ten minutes the task sets refreshDue, so the next initialize call repeats the setup;
     * the task does none of the setup itself.
     */
    public static void startRefreshTimer() {
        scheduleRefreshTimer();
    }
    /**
     * Returns false without any check when BillingUtils.isGooglePlay is false; the logs only tell
     * recoverable from unsupported devices and the result is false either way.
     */
    public static boolean isPlayServicesAvailable(Context context){
        boolean available = false;
        int resultCode = 0;
        if(BillingUtils.isGooglePlay()){
            resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (resultCode != ConnectionResult.SUCCESS) {
                Log.i(logTag, "Google Play Services are not available.");

                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    Log.i(logTag, "This device can download/enable Google Play Services.");
                } else {
                    Log.i(logTag, "This device does not support Google Play Services");
                }
            } else {
                Log.i(logTag, "Google Play Services are available.");
                available = true;
            }
        }

        return available;
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns whether a dialog was shown; it is indeterminate and cancelable, and its reference is
     * kept for dismissProgress.
     */
    public static boolean showStoreProgress(Context context) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = ((VizApp) context.getApplicationContext()).getCurrentActivity();
        }

        if (activity != null) {
            progressDialog = ProgressDialog.show(activity, "", "Fetching Store Data...", true, true);
        }
        return activity != null;
    }
    public static int getNotificationIcon(){
        int icon = AppResources.DrawableRes.ic_viz_notification;
        if(AppConfig.vizAppId == "3"){
            icon = AppResources.DrawableRes.ic_wsj_notification;
        }

        return icon;
    }
    /**
     * Dismisses any store progress dialog first so the message is not left behind a spinner;
     * returns whether the dialog could be shown.
     */
    public static boolean showNoConnectionDialog(Context context) {
        dismissProgress();

        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = ((VizApp) context.getApplicationContext()).getCurrentActivity();
        }

        if (activity != null) {
            new AlertDialog.Builder(activity)
                    .setTitle("No Connection")
                    .setMessage("No internet service detected.  Please try again when you have a stable connection.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }

        return activity != null;
    }

    /**
     * One-shot task on the Timer's own thread, firing after 10 * 60 * 1000 = 600,000 ms.
     */
    private static void scheduleRefreshTimer() {
        refreshTimer = new Timer();

        refreshTimerTask = new TimerTask()
        {
            public void run()
            {
               refreshDue = true;
            }
        };

        refreshTimer.schedule(refreshTimerTask, 10 * 60 * 1000); // 10 mins
    }

    /**
     * Same activity lookup and return value as showNoConnectionDialog, with a server error
     * message.
     */
    public static boolean showServerErrorDialog(Context context) {
        dismissProgress();

        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = ((VizApp) context.getApplicationContext()).getCurrentActivity();
        }

        if (activity != null) {
            new AlertDialog.Builder(activity)
                .setTitle("Server Connectivity Issue")
                .setMessage("We're sorry, but we are having trouble fetching the latest Manga volumes to display.  Please try again later.  Feel free to send us feedback if the problem persists.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create().show();
        }

        return activity != null;
    }

    /**
     * Null when no user_id is stored, which is also the case in which getAuthParams adds no user
     * parameters.
     */
    public static String getUserId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AUTH_PREFRENCES", Context.MODE_PRIVATE);
        return preferences.getString("user_id", null);
    }

    /**
     * refreshDue is cleared even when no timer was ever scheduled.
     */
    private static void cancelRefreshTimer() {
        if (refreshTimerTask != null)
            refreshTimerTask.cancel();

        if (refreshTimer != null)
            refreshTimer.cancel();

        refreshDue = false;
    }

    /**
     * Only large and xlarge screen layout sizes count; small and normal give false.
     */
    public static boolean isTablet(Context ctx) {
        int screenLayout = ctx.getResources().getConfiguration().screenLayout;

        boolean isTablet =
            (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
            (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        return isTablet;
    }

    public static boolean isAdminBuild(Context context) {
        return context.getResources().getBoolean(AppResources.BoolRes.adminBuild);
    }

    /**
     * Joins purchased, entitled rental and active subscription product ids into a new set, so
     * duplicates collapse and the three source sets are not changed.
     */
    public static Set<String> getAllStoredIds(Context context) {
        HashSet<String> mangaProductIds = MangaTable.getPurchasedProductIds(context);
        HashSet<String> rentalProductIds = MangaDataStore.getEntitledProductIds(context);
        HashSet<String> seriesProductIds = SeriesDataStore.getActiveSubscriptionProductIds(context);

        HashSet<String> allProductIds = new HashSet<>(mangaProductIds);
        allProductIds.addAll(rentalProductIds);
        allProductIds.addAll(seriesProductIds);

        return allProductIds;
    }
}
