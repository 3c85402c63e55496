/*
 * Constants that AppConfig reads by field name through reflection; the authority is taken from
 * AppContentProviderAuthority, and the other two are numeric strings.
 */
package com.ixlator.android.vizmangalib;

import com.zenlelio.naruto.android.AppContentProviderAuthority;

public final class AppSpecificValues {
    public static final String CONTENT_AUTHORITY = AppContentProviderAuthority.CONTENT_AUTHORITY;
    public static final String BILLING_SERVICE = String.valueOf(1);
    public static final String VIZ_APP_ID = String.valueOf("5");
}
