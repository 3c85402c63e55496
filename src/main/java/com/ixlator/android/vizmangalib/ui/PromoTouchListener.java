/*
 * Turns touches on a PromoViewFlipper into taps and swipes: a press stops auto-flipping, a release
 * under 200 ms resumes it and runs the current promo's action, and a longer release or a cancel
 * uses the X distance to show the next or previous promo or to resume flipping. The four slide
 * animations are loaded once and set on the flipper per swipe direction.
 */
package com.ixlator.android.vizmangalib.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ixlator.android.vizmangalib.AppResources;

public class PromoTouchListener implements View.OnTouchListener {
	
	private PromoViewFlipper flipper;
	
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	
	private float touchStartX;
	private float touchEndX;
	private long touchDuration;
	
	public PromoTouchListener(Context context, PromoViewFlipper flipper){
		this.flipper = flipper;
		this.slideLeftIn = AnimationUtils.loadAnimation(context, AppResources.anim.slide_left_in);
		this.slideLeftOut = AnimationUtils.loadAnimation(context, AppResources.anim.slide_left_out);
		this.slideRightIn = AnimationUtils.loadAnimation(context, AppResources.anim.slide_right_in);
		this.slideRightOut = AnimationUtils.loadAnimation(context, AppResources.anim.slide_right_out);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down, up and cancel are consumed by returning true; any other action, such as a move,
		// returns false.
		boolean preventDefault = true;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = event.getX();
				flipper.stopFlipping();
				break;
				
			case MotionEvent.ACTION_UP:
				touchDuration = event.getEventTime() - event.getDownTime();
				if (touchDuration < 200) {
					PromoItemView promo = (PromoItemView)flipper.getCurrentView();
					flipper.startFlipping();
					promo.performAction();
					break;
				}
				// a longer touch is handled as a swipe
	
			case MotionEvent.ACTION_CANCEL:
				//Swipe
				touchEndX = event.getX();
					
				// Example: start 100 and end 160 give 60 > 50, so the next promo slides in; a
				// 40-pixel move resumes flipping.
				if(touchEndX- touchStartX > 50){
					flipper.setInAnimation(slideLeftIn);
					flipper.setOutAnimation(slideRightOut);
					flipper.showNext();
				}
				else if(touchStartX - touchEndX > 50){
					flipper.setInAnimation(slideRightIn);
					flipper.setOutAnimation(slideLeftOut);
					flipper.showPrevious();
				} else {
					flipper.startFlipping();
				}
				break;
	
			default: 
				preventDefault = false;
				break;
		}
		return preventDefault;
	}
}
