/*
 * Logs the user in and reports the result to the caller through the Messenger passed under CALLER,
 * with arg1 set to 1 for success. If a trust_user_id_token is already stored in the
 * AUTH_PREFRENCES preferences, no request is made and success is reported at once. Otherwise the
 * login and pass extras are posted; on ok == 1 the returned login, token, user id and session id
 * are stored, customer info is reported, and a metadata refresh with the PURCHASED tag is queued.
 */
package com.ixlator.android.vizmangalib.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.ixlator.android.vizmangalib.ApiClient;
import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.LocalyticsTracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginIntentService extends IntentService {

	private static final String LOG_TAG = LoginIntentService.class.getName();

    public LoginIntentService() {
		super(LOG_TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        boolean loginDone = false;
        // Checking for a stored login token in shared preferences
        SharedPreferences authPreferences = this.getSharedPreferences("AUTH_PREFRENCES", Context.MODE_PRIVATE);
        String trustedUserIdToken = authPreferences.getString("trust_user_id_token", null);
        // A stored token alone counts as logged in; the login and pass extras are not read in that
        // case.
        if (trustedUserIdToken != null) {
            loginDone = true;
        } else {
            String login = intent.getStringExtra("login");
            String pass = intent.getStringExtra("pass");
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            params.add(new BasicNameValuePair("login", login));
            params.add(new BasicNameValuePair("pass", pass));
            JSONObject jObject = ApiClient.fetchJsonWithPost(ApiClient.tryLoginUrl, params, AppHelper.isTablet(this));
            try {
                // Each getString throws on a missing key before commit runs, so a partial reply
                // stores nothing and the catch reports failure.
                loginDone = jObject.getInt("ok") == 1;
                if (loginDone) {
                    SharedPreferences.Editor editor = authPreferences.edit();
                    editor.putString("login", jObject.getString("login"));
                    editor.putString("trust_user_id_token", jObject.getString("trust_user_id_token"));
                    editor.putString("user_id", jObject.getString("user_id"));
                    editor.putString("session_id", jObject.getString("session_id"));
                    // commit writes synchronously, so services that read these preferences
                    // afterwards see the new token.
                    editor.commit();
                    LocalyticsTracker.sendCustomerInfo(this);
                    // A separate try, so failing to queue the refresh does not turn a stored login
                    // into a reported failure.
                    try {
                        Intent refreshMetadataIntent = new Intent(getApplicationContext(), RefreshIxlaTorMetadata.class);
                        // Tag 4 selects a refresh mode in RefreshIxlaTorMetadata.
                        refreshMetadataIntent.putExtra(RefreshIxlaTorMetadata.METADATA_TAG, RefreshIxlaTorMetadata.PURCHASED);
                        getApplicationContext().startService(refreshMetadataIntent);
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "Problem loading login data...");
                    }
                }
            } catch (Exception ex) {
                loginDone = false;
                Log.e(LOG_TAG, "Problem loading login data...");
            }
        }
        final Messenger callback = (Messenger) intent.getExtras().get("CALLER");
        try {
            final Message m = Message.obtain();
            // The reply goes out on both paths, with a stored token or after a login request.
            m.arg1 =  loginDone ? 1 : 0;
            callback.send(m);
        } catch (final RemoteException e) {
            Log.w(getClass().getName(), "Exception sending message", e);
        }
	}
}
