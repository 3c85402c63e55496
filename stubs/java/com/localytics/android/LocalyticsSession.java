// Stand-in for the Localytics analytics SDK's session (com.localytics.android.LocalyticsSession), called members
// only: it records nothing and sends nothing (no network).
package com.localytics.android;

import android.content.Context;

public class LocalyticsSession {

    public LocalyticsSession(Context context) {
    }

    public static void setHttpsEnabled(boolean enabled) {
    }

    public void open() {
    }

    public void close() {
    }

    public void upload() {
    }

    public void setProfileAttribute(String name, Object value) {
    }

    public void setCustomerName(String name) {
    }

    public void setCustomerId(String id) {
    }
}
