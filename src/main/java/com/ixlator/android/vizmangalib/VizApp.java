/*
 * Application subclass that keeps a reference to whichever activity callers register through
 * setCurrentActivity; it stays null until set, and onCreate adds nothing of its own.
 */
package com.ixlator.android.vizmangalib;

import android.app.Activity;
import android.app.Application;

public class VizApp extends Application {
    private Activity currentActivity = null;
    
    public Activity getCurrentActivity(){
        return currentActivity;
    }
    
    public void setCurrentActivity(Activity activity){
        currentActivity = activity;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
