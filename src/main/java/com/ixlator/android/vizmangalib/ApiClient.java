/*
 * Static helpers for a JSON HTTP backend. initUrls builds every endpoint URL from
 * AppConfig.getBaseUrl, and getAppVersion records the package's version code, both into static
 * fields that callers read later. The fetch methods open a connection through AppHelper, read the
 * whole body with readStream and parse it into a JSONObject, returning null on any failure.
 * fetchJsonWithPost sends appVersionCode, so getAppVersion has to run first or that field is still
 * null when it is sent.
 */
package com.ixlator.android.vizmangalib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixlator.android.vizmangalib.billing.BillingUtils;

public class ApiClient {
    private static final String logTag = ApiClient.class.getSimpleName();
    /**
     * Each URL field stays null until initUrls runs, then holds the base URL plus a fixed path.
     */
    public static String initUrl = null;
    public static String volumesUrl = null;
    public static String chaptersUrl = null;
    public static String seriesUrl = null;
    public static String purchasedUrl = null;
    public static String subscriptionIssuesUrl = null;
    public static String unpubSubUrl = null;
    public static String unpubNonSubUrl = null;
    public static String syncBookmarksUrl = null;
    public static String syncBookmarksAltUrl = null;
    public static String seriesListUrl = null;
    public static String tryLoginUrl = null;
    public static String forgotPasswordUrl = null;
    public static String resendWelcomeEmailUrl = null;
    public static String createAccountUrl = null;
    public static String mangaFeedbackUrl = null;
    public static String purchasedMangaUrl = null;
    public static String promosUrl = null;
    public static String mangaUrlUrl = null;
    public static String verifyGooglePlayPurchaseUrl = null;
    public static String verifyAmazonPurchaseUrl = null;
    public static String setDeviceUrl = null;
    /**
     * Set by getAppVersion and sent as android_app_version_code by fetchJsonWithPost;
     * appPackageName is filled by the same call.
     */
    public static String appVersionCode = null;
    public static String appPackageName = null;
    
    /**
     * Reads line by line and appends "\n" after each line, so the result always ends with a
     * newline when any line was read. On an IOException it returns whatever was read so far, and
     * it closes the stream in every case.
     */
    public static String readStream(InputStream inputStream){
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();

        String content;
        try {
            while ((content = br.readLine()) != null) {
                stringBuilder.append(content + "\n");
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }

        return stringBuilder.toString();
    }
    
    public static String getDeviceType(boolean pIsTablet){
        // Picks one of four codes, first by BillingUtils.isAmazon() and then by the tablet flag;
        // for example, not isAmazon with a tablet gives "7".
        return(BillingUtils.isAmazon() ? pIsTablet ? "8" : "9" : pIsTablet ? "7" : "4");
    }
    
    /**
     * Returns null on a JSON, malformed URL or I/O error, and disconnects the connection in
     * finally on every path.
     */
    public static JSONObject fetchJsonWithGet(String url){
        HttpURLConnection connection = null;
        JSONObject jsonObject = null;
        try{
            connection = AppHelper.openConnection("GET", url);
            // HttpURLConnection throws IOException here for error statuses, so such responses also
            // end in null.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
            String output = readStream(bufferedInputStream);
            // The body must be a JSON object; an array or an empty body throws JSONException and
            // yields null.
            jsonObject = new JSONObject(output);
        }catch(JSONException e1){
            e1.printStackTrace();
        }catch(MalformedURLException e2){
            e2.printStackTrace();
        }catch(IOException e3){
            e3.printStackTrace();
        }finally{
            if(connection != null){
                connection.disconnect();
            }
        }
        
        if(jsonObject != null){
            Log.d(logTag, "fetchJsonWithGet output: " + jsonObject.toString());
        }
        
        return jsonObject;
    }

    /**
     * Adds default parameters only when a parameter of that name is absent, so values the caller
     * supplied win. A null list is replaced with a new one; otherwise the defaults are appended to
     * the caller's own list.
     */
    public static JSONObject fetchJsonWithPost(String url, List<NameValuePair> data, boolean isTablet){
        JSONObject jsonObject = null;
        HttpURLConnection connection = null;
        try{
            if(data == null){
                data = new ArrayList<NameValuePair>(2);
            }

            // If device_id is already present it is left as is and not added a second time.
            if(!hasParam(data, "device_id")){
                data.add(new BasicNameValuePair("device_id", getDeviceType(isTablet)));
            }

            if(!hasParam(data, "version")){
                data.add(new BasicNameValuePair("version", "7"));
            }

            if(!hasParam(data, "viz_app_id")){
                data.add(new BasicNameValuePair("viz_app_id", AppConfig.vizAppId));
            }

            if(!hasParam(data, "android_app_version_code")){
                data.add(new BasicNameValuePair("android_app_version_code", appVersionCode));
            }

            connection = AppHelper.openConnection("POST", url);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
            // Writes the body as UTF-8 form encoding, with name=value pairs joined by "&".
            outputStreamWriter.write(URLEncodedUtils.format(data, "UTF-8"));
            // The writer buffers characters, so it must flush before getInputStream sends the
            // request; without this, part of the body may never reach the connection.
            outputStreamWriter.flush();
            BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
            String output = readStream(bis);

            jsonObject = new JSONObject(output);
        }catch(JSONException e1){
            e1.printStackTrace();
        }catch(MalformedURLException e2){
            e2.printStackTrace();
        }catch(IOException e3){
            e3.printStackTrace();
        }finally{
            if(connection != null){
                connection.disconnect();
            }
        }

        // Logs even when parsing failed, in which case it prints "null".
        Log.v(logTag, "fetchJsonWithPost: " + jsonObject);
        return jsonObject;
    }

    /**
     * Linear scan with an exact, case-sensitive name match; it returns on the first match.
     */
    private static boolean hasParam(List<NameValuePair> data, String name){
        for(NameValuePair pair : data){
            if(pair.getName().equals(name)){
                return true;
            }
        }
        return false;
    }

    public static JSONObject fetchJsonWithRest(String url, boolean isTablet){
        // Appends the app id, the device type and a constant 7 as path segments; for example, with
        // vizAppId "5" on a non-isAmazon tablet, the result is url + "/5/7/7".
        String newUrl = String.format("%s/%s/%s/7", url, AppConfig.vizAppId, getDeviceType(isTablet));
        Log.d(logTag, "fetchJsonWithRest: " + newUrl);
        return(fetchJsonWithGet(newUrl));
    }
    
    public static void initUrls(Context pContext){
        String baseUrl = AppConfig.getBaseUrl(pContext);
        // Needs a Context because the base URL depends on a boolean resource; seriesUrl is the
        // only URL that keeps a trailing slash, and syncBookmarksAltUrl gets the same path as
        // syncBookmarksUrl.
        initUrl = baseUrl+"/manga/store/init";
        volumesUrl = baseUrl+"/manga/volumes";
        chaptersUrl = baseUrl+"/manga/chapters";
        seriesUrl = baseUrl+"/manga/store/series/";
        purchasedUrl = baseUrl+"/manga/store/purchased";
        subscriptionIssuesUrl = baseUrl+"/manga/subscription_issues";
        unpubSubUrl = baseUrl+"/manga/store/unpub_sub";
        unpubNonSubUrl = baseUrl+"/manga/store/unpub_nonsub";
        syncBookmarksUrl = baseUrl+"/manga/sync_bookmarks";
        syncBookmarksAltUrl = baseUrl+"/manga/sync_bookmarks";
        seriesListUrl = baseUrl+"/manga/series";
        tryLoginUrl = baseUrl+"/manga/try_manga_login";
        forgotPasswordUrl = baseUrl+"/account/forgot_password";
        resendWelcomeEmailUrl = baseUrl+"/account/resend_welcome_email";
        createAccountUrl = baseUrl+"/manga/try_create_account";
        mangaFeedbackUrl = baseUrl+"/manga/manga_feedback_send";
        purchasedMangaUrl = baseUrl+"/manga/purchased";
        promosUrl = baseUrl+"/manga/promos";
        mangaUrlUrl = baseUrl+"/manga/get_manga_url";
        verifyGooglePlayPurchaseUrl = baseUrl+"/manga/verify_google_play_purchase";
        verifyAmazonPurchaseUrl = baseUrl+"/manga/verify_amazon_inapp_purchase";
        setDeviceUrl = baseUrl+"/manga/set_device";
    }
    
    public static String getAppVersion(Context pContext){
        // 18 is kept if the package lookup throws NameNotFoundException, and in that case
        // appPackageName stays unchanged.
        int newVer = 18;
        try {
            PackageInfo pInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
            appPackageName = pInfo.packageName;
            newVer = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stored as a String so fetchJsonWithPost can send it directly as a form value.
        appVersionCode = String.valueOf(newVer);
        return appVersionCode;
    }
}
