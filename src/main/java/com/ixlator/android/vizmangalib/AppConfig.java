/*
 * Loads per-app constants once, in a static initializer. Each key is read by reflection from
 * AppSpecificValues, stored in values and then copied into typed final fields. debugMode starts
 * false and lowMemoryDevice starts true, and both can be changed later. getBaseUrl picks one of
 * two hosts from the betaBuild boolean resource.
 */
package com.ixlator.android.vizmangalib;

import android.content.Context;

import java.util.HashMap;

public class AppConfig {
    public static final String logTag = AppConfig.class.getSimpleName();
    public static final HashMap<String, String> values = new HashMap<String, String>(2);
    public static final String contentAuthority;
    public static final int billingServiceId;
    public static final String vizAppId;
    public static final String flurryApiKey;
    public static boolean lowMemoryDevice;
    public static boolean debugMode;
    
    static{
        values.put("CONTENT_AUTHORITY", readSpecificValue("CONTENT_AUTHORITY"));
        values.put("BILLING_SERVICE", readSpecificValue("BILLING_SERVICE"));
        values.put("VIZ_APP_ID", readSpecificValue("VIZ_APP_ID"));
        values.put("FLURRY_API_KEY", readSpecificValue("FLURRY_API_KEY"));
        contentAuthority = values.get("CONTENT_AUTHORITY");
        // parseInt needs BILLING_SERVICE to be present and numeric; a null value throws here and
        // class initialization fails.
        billingServiceId = Integer.parseInt(values.get("BILLING_SERVICE"));
        vizAppId = values.get("VIZ_APP_ID");
        flurryApiKey = values.get("FLURRY_API_KEY");
        debugMode = false;
        lowMemoryDevice = true;
    }

    public static String getBaseUrl(Context context){
        return !context.getResources().getBoolean(R.bool.betaBuild) ? "https://api.mangastore.example" : "https://api.staging.mangastore.example";
    }
    
    /**
     * Loads the class by name, reads the public static field with get(null) and calls toString on
     * it; a missing class, a missing field or an inaccessible field returns null.
     */
    private static String readSpecificValue(String field){
        String value = null;
        try{
            value = AppConfig.class.getClassLoader().loadClass("com.ixlator.android.vizmangalib.AppSpecificValues").getDeclaredField(field).get(null).toString();
        }catch(ClassNotFoundException e1){
        }catch(NoSuchFieldException e2){
        }catch(IllegalArgumentException e3){
        }catch(IllegalAccessException e4){
        }
        return value;
    }
}
