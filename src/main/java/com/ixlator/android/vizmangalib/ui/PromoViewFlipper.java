package com.ixlator.android.vizmangalib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * View flipper that stops flipping instead of failing when an
 * IllegalArgumentException is thrown while attaching to or detaching from the window.
 *
 */
public class PromoViewFlipper extends ViewFlipper {

    public PromoViewFlipper(Context context) {
        super(context);
    }
    public PromoViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        try {
            // If the superclass throws IllegalArgumentException, flipping is stopped and the view
            // stays attached instead of crashing.
            super.onAttachedToWindow();
        }
        catch (IllegalArgumentException e) {
            stopFlipping();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        try{
            // The detach path gets the same handling, so a failing detach also ends flipping
            // rather than propagating.
            super.onDetachedFromWindow();
        }
        catch (IllegalArgumentException e){
            stopFlipping();
        }
    }
}
