/*
 * Sends profile data to Localytics only when BillingUtils.isGooglePlay() is true; otherwise
 * createSession returns null and both senders do nothing. Each send builds a fresh session and
 * then runs open, set, close and upload in that order.
 */
package com.ixlator.android.vizmangalib;

import android.content.Context;
import android.content.SharedPreferences;

import com.localytics.android.LocalyticsAmpSession;
import com.localytics.android.LocalyticsSession;
import com.ixlator.android.vizmangalib.billing.BillingUtils;

public class LocalyticsTracker {
    public static LocalyticsAmpSession createSession(Context pContext){
        LocalyticsAmpSession session = null;
        if(BillingUtils.isGooglePlay()){
            session = new LocalyticsAmpSession(pContext.getApplicationContext());
            // This is a static call on LocalyticsSession, so the HTTPS setting applies class-wide
            // and not only to this session.
            LocalyticsSession.setHttpsEnabled(true);
            session.setPushDisabled(false);
        }
        return session;
    }
    
    public static void trackProfileAttribute(Context pContext, String pAttrName, Object pAttrValue){
        LocalyticsAmpSession session = createSession(pContext);
        if(session != null){
            session.open();
            session.setProfileAttribute(pAttrName, pAttrValue);
            session.close();
            session.upload();
        }
    }
    
    public static void sendCustomerInfo(Context pContext){
        LocalyticsAmpSession session = createSession(pContext);
        if(session != null){
            // Reads login and user_id from the AUTH_PREFRENCES file; a missing key passes null as
            // the customer name or id.
            SharedPreferences prefs = pContext.getSharedPreferences("AUTH_PREFRENCES", Context.MODE_PRIVATE);
            session.open();
            session.setCustomerName(prefs.getString("login", null));
            session.setCustomerId(prefs.getString("user_id", null));
            session.close();
            session.upload();
        }
    }
}
