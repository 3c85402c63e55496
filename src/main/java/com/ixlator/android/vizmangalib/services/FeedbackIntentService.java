/*
 * Posts user feedback, namely email, comments and app version plus the auth params, to the
 * feedback API and reports the outcome to the caller. The caller supplies a Messenger under
 * CALLER; the message's arg1 is 1 only when the reply carries sent == 1, and 0 for any other reply
 * or a parse error.
 */
package com.ixlator.android.vizmangalib.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.ixlator.android.vizmangalib.ApiClient;
import com.ixlator.android.vizmangalib.AppHelper;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FeedbackIntentService extends IntentService {

    private static final String LOG_TAG = FeedbackIntentService.class.getName();

    public FeedbackIntentService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean isSent = false;
        String email = intent.getStringExtra("email");
        String comments = intent.getStringExtra("comments");
        String versionName = intent.getStringExtra("app_version");
        List<NameValuePair> params = AppHelper.getAuthParams(this, true);
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("comments", comments));
        params.add(new BasicNameValuePair("app_version", versionName));
        JSONObject feedbackRequestResult = ApiClient.fetchJsonWithPost(ApiClient.mangaFeedbackUrl, params, AppHelper.isTablet(this));
        try {
            // A null or malformed reply throws here and leaves isSent false.
            isSent = feedbackRequestResult.getInt("sent") == 1;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Problem submitting feedback...");
        }
        // The message is sent whether or not the submission succeeded, so the caller hears back
        // once per request.
        final Messenger callback = (Messenger) intent.getExtras().get("CALLER");
        try {
            final Message m = Message.obtain();
            m.arg1 = isSent ? 1 : 0;

            callback.send(m);
        } catch (final RemoteException e) {
            Log.w(getClass().getName(), "Exception sending message", e);
        }
    }
}
