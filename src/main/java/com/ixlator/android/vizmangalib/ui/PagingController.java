/*
 * Lets a page view toggle paging, turn pages by swipe and run tapped actions.
 */
package com.ixlator.android.vizmangalib.ui;

/**
 * Interface defining paging controllers
 *
 */
public interface PagingController {

    void setPagingEnabled(boolean pagingEnabled);

    void onSwipe(TouchImageView.SwipeDirection swipeDirection);

    void onActionTriggered(ClickableAction action);
    
}
