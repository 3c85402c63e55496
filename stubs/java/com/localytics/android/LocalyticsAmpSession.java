package com.localytics.android;

import android.content.Context;

/**
 * Stand-in for the Localytics analytics SDK's AMP session (com.localytics.android.LocalyticsAmpSession):
 * only the members the app calls. No push registration, no network.
 */
public class LocalyticsAmpSession extends LocalyticsSession {

    public LocalyticsAmpSession(Context context) {
        super(context);
    }

    public void setPushDisabled(boolean disabled) {
    }
}
