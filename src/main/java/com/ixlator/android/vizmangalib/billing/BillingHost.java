/*
 * Gives billing code access to a host's context, its billing readiness and its Google Play billing
 * object.
 */
package com.ixlator.android.vizmangalib.billing;

import android.content.Context;

public interface BillingHost {
    public Context getContext();

    public boolean isBillingReady();

    public com.ixlator.android.vizmangalib.billing.googleplay.GooglePlayBilling getGooglePlayBilling();
}
