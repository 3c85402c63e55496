/*
 * Creates a user account by posting the registration fields from the intent extras to the
 * account-creation endpoint. The outcome goes back to the caller as a Message sent through the
 * Messenger stored in the "CALLER" extra.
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

public class RegisterIntentService extends IntentService {

    private static final String TAG = RegisterIntentService.class.getName();

    public RegisterIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // arg1 carries 1 only when the server reports "created" as 1; every other outcome sends 0.
        int success = 0;
        String errMsg = null;
        boolean isJsonOk;
        // The 2 is only the starting capacity; the list grows to nine pairs.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("login", intent.getStringExtra("login")));
        nameValuePairs.add(new BasicNameValuePair("pass", intent.getStringExtra("pass")));
        nameValuePairs.add(new BasicNameValuePair("pass2", intent.getStringExtra("pass2")));
        nameValuePairs.add(new BasicNameValuePair("email", intent.getStringExtra("email")));
        nameValuePairs.add(new BasicNameValuePair("fname", intent.getStringExtra("fname")));
        nameValuePairs.add(new BasicNameValuePair("lname", intent.getStringExtra("lname")));
        nameValuePairs.add(new BasicNameValuePair("created_date", intent.getStringExtra("created_date")));
        nameValuePairs.add(new BasicNameValuePair("gender", intent.getStringExtra("gender")));
        nameValuePairs.add(new BasicNameValuePair("terms", "yes"));
        JSONObject jsonObj = ApiClient.fetchJsonWithPost(ApiClient.createAccountUrl, nameValuePairs, AppHelper.isTablet(this));

        try {
           // When the account is not created, the "errors" value is passed on as a single string,
           // if the response has one.
           isJsonOk = jsonObj.has("created")
                        && (1 == jsonObj.getInt("created"));

            if (isJsonOk) {
                success = 1;
            }
            else if (jsonObj.has("errors")) {
                errMsg = jsonObj.getString("errors");
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "Problem loading registration data...");

        }

        // A reply is sent on both success and failure.
        Messenger callback = (Messenger) intent.getExtras().get("CALLER");
        try {
            Message msg = Message.obtain();
            msg.arg1 = success;
            // The Bundle is attached only for non-empty error text, so the receiver must handle a
            // message that has no data.
            if (null != errMsg && errMsg.length() > 0) {
                Bundle bundle = new Bundle(1);
                bundle.putString("errMsg", errMsg);
                msg.setData(bundle);
            }
            callback.send(msg);
        }
        catch (RemoteException ex) {
            Log.w(getClass().getName(), "Exception sending message", ex);
        }
    }
}
