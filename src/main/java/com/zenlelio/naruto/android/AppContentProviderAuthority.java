/*
 * Computes the content provider authority once, at class load, as this class's package name plus
 * ".datastore.provider", and uses a fixed literal when the package name is null.
 */
package com.zenlelio.naruto.android;

public final class AppContentProviderAuthority {
    private static final String DEBUG_TAG = AppContentProviderAuthority.class.getSimpleName();
    private static String initAuthority() {
        String authority = "com.zenlelio.naruto.android.datastore.provider";
        try {
            String pkg = AppContentProviderAuthority.class.getPackage().getName();
            if (pkg != null) {
                authority = pkg + ".datastore.provider";
            }
        } catch(IllegalArgumentException e) {
        }
        return(authority);
    }
    public static final String CONTENT_AUTHORITY = initAuthority();
}
