// Stand-in for the Localytics analytics SDK's AMP session (com.localytics.android.LocalyticsAmpSession), called
// members only: no push registration, no network.
package com.localytics.android;

import android.content.Context;

public class LocalyticsAmpSession extends LocalyticsSession {

    public LocalyticsAmpSession(Context context) {
        super(context);
    }

    public void setPushDisabled(boolean disabled) {
    }
}
