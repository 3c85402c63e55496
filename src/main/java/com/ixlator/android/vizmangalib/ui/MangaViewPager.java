/*
 * A ViewPager whose touch handling can be switched off: while pagingEnabled is false both touch
 * hooks return false without calling the parent, so the pager neither intercepts nor handles
 * swipes and its children keep the gesture.
 */
package com.ixlator.android.vizmangalib.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * View pager whose paging can be disabled
 *
 */
public class MangaViewPager  extends ViewPager {

    private final static String TAG = MangaViewPager.class.getSimpleName();
    private boolean pagingEnabled = true;

    public MangaViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
        // Keeps one page on each side of the current one created.
        this.setOffscreenPageLimit(1);
    }
    public MangaViewPager(Context context){
        super(context);
        this.setOffscreenPageLimit(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent evt){
        boolean res = false;
        if (pagingEnabled) {
            res = super.onInterceptTouchEvent(evt);
        }

        return res;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event){
        boolean res = false;
        if (pagingEnabled) {
            res = super.onTouchEvent(event);
        }

        return res;
    }

    /**
     * Enable or disable paging
     *
     * @param pagingEnabled true if paging should be enabled, false otherwise
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        // Read on each touch event, so a change applies from the next event on.
        this.pagingEnabled = pagingEnabled;
    }


}
