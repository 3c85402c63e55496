/*
 * Posts an email address either to resend the welcome email or to start a password reset. It
 * reports success as 1 or 0 in arg1 to the Messenger in the "CALLER" extra.
 */
package com.ixlator.android.vizmangalib.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.ixlator.android.vizmangalib.ApiClient;
import com.ixlator.android.vizmangalib.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SubmitEmailIntentService extends IntentService {

    private static final String TAG = SubmitEmailIntentService.class.getName();

    public SubmitEmailIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int success = 0;
        String errmsg = null;

        // A type of 1 selects the resend-welcome endpoint; any other value, including a missing
        // extra (read as 0), selects forgot-password.
        int currentRequestType = intent.getIntExtra("type", 0);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("email", intent.getStringExtra("email")));

        String url;
        if (currentRequestType == 1) {
            url = ApiClient.resendWelcomeEmailUrl;
        }
        else {
            url = ApiClient.forgotPasswordUrl;
        }

        JSONObject jsonObj = ApiClient.fetchJsonWithPost(url , nameValuePairs, AppHelper.isTablet(this));

        try {
            // Success requires "ok" equal to 1. The server's "msg" text is returned to the caller
            // under the key "errMsg".
            if (jsonObj.has("ok") && 1 == jsonObj.getInt("ok")) {
                success = 1;
            }
            else if (jsonObj.has("msg")) {
                errmsg = jsonObj.getString("msg");
            }

        }
        catch (Exception ex) {
            Log.e(TAG, "Problem calling " + url);
        }

        Messenger callback = (Messenger)intent.getExtras().get("CALLER");
        try {
            Message msg = Message.obtain();
            msg.arg1 = success;

            // Empty or absent error text attaches no Bundle, so the caller gets arg1 alone.
            if (null != errmsg && errmsg.length() > 0) {
                Bundle bundle = new Bundle(1);
                bundle.putString("errMsg", errmsg);
                msg.setData(bundle);
            }

            callback.send(msg);
        }
        catch (RemoteException ex) {
            Log.w(getClass().getName(), "Exception sending message", ex);
        }
    }
}
