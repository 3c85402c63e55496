/*
 * Shows a manga page bitmap through one Matrix, fitted to the view in onMeasure, and lets the user
 * pinch-zoom, drag, single-tap and double-tap it. The touch listener first gives every event to a
 * ScaleGestureDetector, then pans the matrix on drags, times taps to tell single from double, and
 * on lift may turn a zoomed edge drag into a page swipe. Zoom and pan share currentScale, the
 * letterbox margins and the scroll ranges set in onMeasure and zoomAtPoint. A PagingController is
 * told when paging is allowed, when to turn the page and which action a tapped clickable area
 * carries; those areas load lazily from MangaPagerAdapter and are highlighted in onDraw.
 * setImageBitmap must run before layout so the fit knows the bitmap size, and touch is ignored
 * until touchEnabled is set.
 */
package com.ixlator.android.vizmangalib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.ixlator.android.vizmangalib.adapters.MangaPagerAdapter;

import java.util.ArrayList;

/**
 * Touch enabled manga views
 *
 */
public class TouchImageView extends ImageView {
    @SuppressWarnings("unused")
    protected final static String TAG = TouchImageView.class.getSimpleName();

    /**
     * An enumeration describing possible swipe directions
     */
    public enum SwipeDirection {
        /**
         * NONE means the movement was too small or too vertical to count as a page swipe.
         */
        NONE, LEFT, RIGHT
    }

    // touch modes
    static final int NONE = 0;
    /**
     * DRAG is set on ACTION_DOWN and allows panning in ACTION_MOVE; ZOOM, set when a pinch begins,
     * stops panning until the next down; NONE follows a lift.
     */
    static final int DRAG = 1;
    static final int ZOOM = 2;

    /**
     * Without one, zoomed swipes never turn the page and paging is never toggled.
     */
    private PagingController pagingController;


    // used to store last two touch event positions
    // will be compared to determine if they are the same or different
    PointF lastTouch = new PointF();
    /**
     * downTouch stays where the gesture began, for measuring taps and swipes, while lastTouch
     * follows every drag step so each move applies only its own delta.
     */
    PointF downTouch = new PointF();

    int touchMode = NONE;

    // whether landscape pages are shown
    private boolean landscapeMode;
    // the possibly virtual page number
    private int virtualPageNum;
    /**
     * These three values are passed to MangaPagerAdapter to choose this page's clickable areas,
     * and are read only while areasDirty is set.
     */
    private boolean rightToLeft;

    /**
     * Chosen by a single tap when not zoomed; onDraw highlights it, the delayed single-tap
     * runnable fires its action, and a double tap clears it.
     */
    ClickableArea selectedArea = null;

    Matrix imageMatrix = null;
    /**
     * Pinching keeps this between 1 and 3 and animateZoom snaps it to 1 or 2; any value above 1
     * counts as zoomed and disables paging.
     */
    float currentScale = 1f;

    /**
     * Reused buffer for the nine matrix entries, read to get the current translation.
     */
    float[] matrixValues;

    /**
     * How far the image may move left or up before its far edge enters the view; drags keep the
     * translation between minus this range and zero.
     */
    float scrollRangeX;
    float scrollRangeY;

    float offsetX;
    /**
     * Gap on each side between the fitted image and the view at scale 1, set in onMeasure.
     */
    float offsetY;
    float viewWidth;
    float viewHeight;
    /**
     * Size of the fitted image at scale 1, the view size minus both margins.
     */
    float contentWidth;
    float contentHeight;
    /**
     * Raw bitmap size, captured in setImageBitmap for the fit in onMeasure.
     */
    float bitmapWidth;
    float bitmapHeight;

    private Context context;
    private ArrayList<ClickableArea> clickableAreas = new ArrayList<ClickableArea>();
    /**
     * True until getClickableAreas has loaded and scaled the list.
     */
    private boolean areasDirty = true;


    ScaleGestureDetector scaleDetector;
    /**
     * Shared by every instance: a translucent blue fill with a thick stroke, drawn over the
     * selected area.
     */
    private static Paint highlightPaint = new Paint();
    static {
        highlightPaint.setColor(Color.BLUE);
        highlightPaint.setAlpha(100);
        highlightPaint.setStyle(Style.FILL_AND_STROKE);
        highlightPaint.setStrokeWidth(10);
    }


    // states
    private boolean laidOut = false;
    /**
     * pendingSwipe is armed by a lift that ended a horizontal edge drag, so the next such lift
     * while zoomed may turn the page; tapPending marks a single tap waiting out the double-tap
     * window, and doubleTapped records that the window was hit.
     */
    private boolean pendingSwipe = false;
    private boolean horizontalSwipe = false;
    private boolean tapPending = false;
    private boolean doubleTapped = false;
    /**
     * Created on the constructing thread; the single-tap runnable is posted to it with a 300 ms
     * delay.
     */
    private Handler handler = new Handler();

    // runnable for handling single tap
    private Runnable mSingleTapRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Uses the same lock as the tap bookkeeping in ACTION_UP, so a second tap clearing
            // tapPending and this delayed run cannot interleave.
            synchronized (TouchImageView.this){
                // skip if the pending tap was turned into a double tap
                if(tapPending) {
                    // A second tap within the window clears tapPending, so this run does nothing
                    // and the double tap zooms instead.
                    if (selectedArea != null) {
                        // do single click thing, and set selected to null.
                        pagingController.onActionTriggered(selectedArea.getAction());
                        selectedArea = null;
                        // Redrawing removes the highlight of the area just acted on.
                        TouchImageView.this.postInvalidate();
                    }
                    else{
                        // With no area hit, the tap is reported as an ordinary click to any
                        // OnClickListener.
                        performClick(); // raise touch click event
                    }
                    tapPending = false;
                }
            }
        }
    };

    // stores the time when last tap occurred
    private long lastTapTime = 0;

    public TouchImageView(Context context) {
        super(context);
        initialize(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Turns pinch gestures into scale steps applied around the pinch focus.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Entering ZOOM stops the drag branch of ACTION_MOVE until the next ACTION_DOWN.
            touchMode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            float scaleFactor = detector.getScaleFactor();
            float origScale = currentScale;
            currentScale *= scaleFactor;
            // Clamps the running scale to 1..3 and recomputes the step so the matrix lands exactly
            // on the limit: at 2.5 with a step of 1.4 the scale would be 3.5, so it becomes 3 and
            // the step 3/2.5 = 1.2.
            if (currentScale > 3f)
            {
                currentScale = 3f;
                scaleFactor = 3f/origScale;
            }
            else if (currentScale < 1f)
            {
                currentScale = 1f;
                scaleFactor = 1f/origScale;
            }

            PointF scalePoint = new PointF(detector.getFocusX(), detector.getFocusY());
            zoomAtPoint(scaleFactor, scalePoint);

            // Returning true makes the detector measure from this event, so getScaleFactor is
            // per event, as the scale above is multiplied by it each time.
            return true;
        }

    }

    /**
     * Applies one scale step to the matrix and keeps the translation in range. The scroll range is
     * the scaled view size minus the view and the scaled margins: for a 1000 px wide view with 100
     * px margins at scale 2 it is 2000 - 1000 - 400 = 600, the overflow of the 1600 px wide image.
     */
    private void zoomAtPoint(float scaleFactor, PointF scalePoint) {
        scrollRangeX = viewWidth * currentScale - viewWidth - (2 * offsetX * currentScale);
        scrollRangeY = viewHeight * currentScale - viewHeight - (2 * offsetY * currentScale);

        // Scale around the view center unless the content exceeds the view in both dimensions
        if (contentWidth * currentScale <= viewWidth || contentHeight * currentScale <= viewHeight) {
            // While the scaled image still fits the view along one axis, the pivot is the view
            // center, which stays fixed.
            imageMatrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
        } else {
            imageMatrix.postScale(scaleFactor, scaleFactor, scalePoint.x, scalePoint.y);
        }

        // Make sure bitmap scrolled out of bounds gets repositioned
        if (scaleFactor < 1) {
            // Only a shrinking step can leave the image past an edge, so a translation below minus
            // the range or above zero is pulled back, shifted by the margin.
            imageMatrix.getValues(matrixValues);
            float x = matrixValues[Matrix.MTRANS_X];
            float y = matrixValues[Matrix.MTRANS_Y];
            if (x < -scrollRangeX) {
                imageMatrix.postTranslate(-(x + scrollRangeX) - offsetX, 0);
            } else if (x > 0) {
                imageMatrix.postTranslate(-x + offsetX, 0);
            }
            if (y < -scrollRangeY) {
                imageMatrix.postTranslate(0, -(y + scrollRangeY) - offsetY);
            } else if (y > 0) {
                imageMatrix.postTranslate(0, -y + offsetY );
            }
        }
        // Paging is allowed only at scale 1, so a zoomed drag pans the page instead of turning it.
        if (pagingController != null) {
            pagingController.setPagingEnabled(!isZoomed());
        }
    }

    /**
     * Also called from reset, so the matrix, scale detector and touch listener are rebuilt from
     * scratch each time.
     */
    private void initialize(Context context) {
        super.setClickable(true);
        this.context = context;
        imageMatrix = new Matrix();

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // This placeholder transform is replaced by the fit in onMeasure.
        imageMatrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        // With the MATRIX scale type ImageView draws through imageMatrix instead of its own fit.
        setScaleType(ImageView.ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean consumed = true;
                // not touchable
                if (!touchEnabled) return false;

                // The detector sees each event before the switch below, so a pinch can set
                // touchMode to ZOOM before ACTION_MOVE is handled.
                scaleDetector.onTouchEvent(event);
                // Current translation, used to clamp drags.
                imageMatrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {

                    // A zoomed swipe takes two lifts: one ending a horizontal drag against an
                    // image edge arms pendingSwipe, and the next such lift that detectSwipe
                    // accepts zooms out and turns the page once the animation ends.
                    case MotionEvent.ACTION_UP:
                        if(pagingController != null){
                            if(isZoomed() && horizontalSwipe) {
                                if (pendingSwipe) {
                                    pendingSwipe = false;    // reset
                                    SwipeDirection swipeDirection;
                                    swipeDirection = detectSwipe(downTouch.x, downTouch.y, event.getX(), event.getY(), viewWidth, viewHeight);
                                    if (swipeDirection != SwipeDirection.NONE) {
                                        animateZoom(new PointF(downTouch.x, downTouch.y), swipeDirection);      // change page
                                    }
                                }
                            }
                        }
                        // Armed again whenever this gesture was a horizontal edge drag.
                        if (horizontalSwipe) {
                            pendingSwipe = true;    // remember position, might be swipe
                        } else {
                            pendingSwipe = false;
                        }

                        touchMode = NONE;

                        // Drift is measured as a percentage of the view: on a 1080 px wide view a
                        // 50 px drift is about 4.6 percent, under the 7 percent limit for a tap.
                        int xDiff = (int) Math.abs(curr.x - downTouch.x);
                        int yDiff = (int) Math.abs(curr.y - downTouch.y);
                        float xd = (xDiff * 100) / viewWidth;
                        float yd = (yDiff * 100) /  viewHeight;

                        // Measured from the down event, so a press held for 200 ms or more is not
                        // a tap.
                        long currTime = event.getEventTime();
                        long tapTimeDiff = currTime - event.getDownTime();
                        // only consider taps that ended up on the same spot
                        if (xd  < 7 && yd < 7 && tapTimeDiff < 200) {

                            synchronized (TouchImageView.this){
                                // A tap that ends less than 300 ms after a still pending tap
                                // becomes a double tap; any other tap starts a new pending single
                                // tap.
                                if(tapPending && currTime < lastTapTime + 300) {
                                    tapPending = false;
                                    doubleTapped = true;
                                    lastTapTime = 0; // nullify double tap
                                    if (selectedArea != null) {
                                        // double click registered was triggered by clickable area
                                        // set to null so Runnable doesn't fire.
                                        selectedArea = null;
                                    }
                                }
                                else{
                                    lastTapTime = currTime;
                                    tapPending = true;
                                    doubleTapped = false;
                                }
                            }
                            // A pending tap selects an area and schedules the single-tap runnable,
                            // which checks later whether it still applies.
                            if(tapPending) {

                                // check possibly selected clickable area
                                if (!isZoomed()) {
                                    // Areas are hit-tested only when not zoomed.
                                    selectedArea = null;
                                    // minDistance is compared only once an area is chosen, so its
                                    // start value never wins.
                                    double minDistance = 0;

                                    // select the containing area whose center is closest to the touch
                                    for (ClickableArea area : getClickableAreas()) {
                                        // Among overlapping areas that contain the down point, the
                                        // one whose center is nearest wins.
                                        if (area.containsPoint(downTouch) &&
                                                (selectedArea == null || area.distanceToCenter(downTouch) < minDistance)) {
                                            selectedArea = area;
                                            minDistance = area.distanceToCenter(downTouch);
                                        }
                                    }
                                }

                                // invalidate if active area exists
                                if (selectedArea != null) {
                                    invalidate();
                                }

                                // The delay matches the 300 ms double-tap window checked above.
                                handler.postDelayed(mSingleTapRunnable, 300);
                            }
                            else if (doubleTapped){
                                // A double tap toggles between scale 1 and 2 around the tap point.
                                animateZoom(new PointF(event.getX(), event.getY()), SwipeDirection.NONE);
                            }
                        }

                        break;

                    // A new gesture starts as a drag and forgets whether the last one was a
                    // horizontal edge drag.
                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(event.getX(), event.getY());
                        downTouch.set(lastTouch);
                        touchMode = DRAG;
                        horizontalSwipe = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Each axis the image overflows is clamped so its translation stays
                        // between minus the scroll range and zero.
                        if (touchMode == DRAG) {
                            float deltaX = curr.x - lastTouch.x;
                            float deltaY = curr.y - lastTouch.y;
                            // Image size at the current scale, rounded, decides which axes may
                            // pan.
                            float scaleWidth = Math.round(contentWidth * currentScale);
                            float scaleHeight = Math.round(contentHeight * currentScale);
                            if (scaleWidth < viewWidth) { 	// Avoid drag in X over content if scale < screen width
                                deltaX = 0;
                                // At y = -100 a 150 px downward drag would reach 50, so deltaY
                                // becomes 100 and the image stops at its top edge.
                                if (y + deltaY > 0) { // dragging down, snap to top
                                    deltaY = -y;
                                } else if (y + deltaY < -scrollRangeY) { // dragging up, snap to bottom
                                    deltaY = -(scrollRangeY + y);
                                }
                            } else if (scaleHeight < viewHeight) { // Avoid drag in Y over content if scale < screen height
                                deltaY = 0;
                                if (x + deltaX > 0) {	// dragging right, snap to left
                                    deltaX = -x;
                                } else if (x + deltaX < -scrollRangeX) { // dragging left, snap to right
                                    deltaX = -(scrollRangeX + x);
                                }
                            } else {						// Content is bigger than the screen in both dimensions

                                // Only a drag that pushes past a horizontal edge, moving more
                                // sideways than vertically, is flagged as a horizontal swipe for
                                // ACTION_UP.
                                if (x + deltaX > 0) { // dragging right
                                    if(Math.abs(deltaX) > Math.abs(deltaY)){
                                        horizontalSwipe = true;
                                    }
                                    else{
                                        horizontalSwipe = false;
                                    }
                                    deltaX = -x;
                                } else if (x + deltaX < -scrollRangeX) { // dragging left
                                    if(Math.abs(deltaX) > Math.abs(deltaY)){
                                        horizontalSwipe = true;
                                    }
                                    else{
                                        horizontalSwipe = false;
                                    }
                                    deltaX = -(scrollRangeX + x);
                                }
                                if (y + deltaY > 0) {		// dragging down
                                    deltaY = -y;
                                } else if (y + deltaY < -scrollRangeY) {	// dragging up
                                    deltaY = -(scrollRangeY + y);
                                }
                            }


                            imageMatrix.postTranslate(deltaX, deltaY);
                            // Updating lastTouch makes the next move apply only its own delta.
                            lastTouch.set(curr.x, curr.y);
                        }
                        break;

                    // Lifting one finger of a pinch ends the zoom without restarting a drag.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = NONE;
                        break;

                    default:
                        break;
                }
                // The matrix is reapplied and the view redrawn after every event, and returning
                // true keeps the rest of the gesture coming to this listener.
                setImageMatrix(imageMatrix);
                invalidate();
                return consumed;

            }
        });
    }

    /**
     * Detect a swipe direction depending on positions
     *
     * @param x1 initial x
     * @param y1 initial y
     * @param x2 final x
     * @param y2 final y
     * @param viewWidth width of the view
     * @param viewHeight height of the view
     * @return the detected swipe direction
     */
    private static SwipeDirection detectSwipe(float x1, float y1, float x2, float y2, float viewWidth, float viewHeight) {

        // Offsets are percentages of the view size, and xd is positive when the finger moved left.
        // A swipe needs more than 10 percent sideways and more sideways than vertical movement: on
        // a 1000 px wide view, moving from 600 to 400 gives xd = 20, which is LEFT.
        SwipeDirection swipeDirection = SwipeDirection.NONE;
        float xd = (x1 - x2) * 100 / viewWidth;
        float yd =  (y1 - y2) * 100 / viewHeight;

        if (Math.abs(xd) > 10 && xd < 0 && Math.abs(yd) < Math.abs(xd))
            swipeDirection = SwipeDirection.RIGHT;
        else if (Math.abs(xd) > 10 && xd > 0 && Math.abs(yd) < Math.abs(xd))
            swipeDirection = SwipeDirection.LEFT;

        return swipeDirection;
    }

    private boolean isZoomed(){
        return (currentScale > 1.0f);
    }

    /**
     * Loads this page's areas once and caches them until areasDirty is set again; each area is
     * scaled by contentHeight divided by its index and shifted by the margins, and the flag keeps
     * that from being applied twice to the same rectangles. It uses the view's lock, the same one
     * as the tap bookkeeping.
     */
    private synchronized ArrayList<ClickableArea> getClickableAreas(){
        if(areasDirty) {
            clickableAreas = MangaPagerAdapter.getClickableAreas(virtualPageNum, landscapeMode, rightToLeft);
            for(ClickableArea area: clickableAreas){
                area.scaleAndTranslate(contentHeight / area.getIndex(), offsetX, offsetY);
            }
            areasDirty = false;
        }
        return clickableAreas;
    }

    /**
     * Prepares the view for another page: touch is disabled, gesture state is cleared, and because
     * laidOut is false the next onMeasure refits the bitmap and sets currentScale back to 1.
     */
    public void reset(){
        touchEnabled = false;
        pendingSwipe = false;
        horizontalSwipe = false;
        laidOut = false;
        downTouch = new PointF();
        lastTouch = new PointF();
        touchMode = NONE;
        clickableAreas.clear();
        // the areas reload for the next page on their next use
        areasDirty = true;
        initialize(context);
    }

    /**
     * Toggles zoom: from any zoomed scale back to 1, otherwise to 2. The matrix changes at once,
     * while the ScaleAnimation starts at the inverse step so the view first looks unchanged and
     * then eases over 300 ms to the new scale; zooming in from 1 gives step 2 and an animation
     * from 0.5 to 1.
     */
    public void animateZoom(PointF point, SwipeDirection swipeDirection){

        float origScale = currentScale;
        float scaleFactor;
        if(isZoomed()){
            currentScale = 1;
            scaleFactor = 1 / origScale;
        }
        else{
            currentScale = 2;
            scaleFactor = currentScale / origScale;
        }
        ScaleAnimation scaleAnimation = new ScaleAnimation(1 / scaleFactor, 1, 1 / scaleFactor, 1, point.x, point.y);
        scaleAnimation.setDuration(300);
        // For a swipe, zoomAtPoint below re-enables paging at scale 1 right away, the start
        // callback turns it off, and the end callback turns it back on and reports the swipe.
        if(swipeDirection != SwipeDirection.NONE && pagingController != null) {
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    pagingController.setPagingEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    pagingController.setPagingEnabled(true);
                    pagingController.onSwipe(swipeDirection);
                }

            });
        }
        startAnimation(scaleAnimation);
        zoomAtPoint(scaleFactor, point);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The highlight is drawn in view coordinates on top of the image, not through the image
        // matrix.
        if (selectedArea != null){
            canvas.drawRect(selectedArea.getRect(), highlightPaint );
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The fit runs once until reset clears laidOut. A 1080x1920 view and an 800x1200 bitmap
        // give scales 1.35 and 1.6, so 1.35 is used: the image becomes 1080x1620, with offsetY 150
        // and offsetX 0.
        if (!laidOut){
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);

            // scale to fit view window
            float scaleX = (float)viewWidth / bitmapWidth;
            float scaleY = (float)viewHeight / bitmapHeight;

            float scale = Math.min(scaleX, scaleY);
            imageMatrix.setScale(scale, scale);
            setImageMatrix(imageMatrix);

            // At scale 1 each scroll range comes out as minus twice its margin, and zero along an
            // axis the image fills.
            currentScale = 1f;
            offsetY =  viewHeight - (scale * bitmapHeight);
            offsetX =  viewWidth - (scale * bitmapWidth);
            offsetY /= 2;
            offsetX /= 2;
            imageMatrix.postTranslate(offsetX,offsetY);
            contentWidth = viewWidth - (offsetX * 2);
            contentHeight = viewHeight - (offsetY * 2);
            scrollRangeX = viewWidth * currentScale - viewWidth - (2 * offsetX * currentScale);
            scrollRangeY = viewHeight * currentScale - viewHeight - (2 * offsetY * currentScale);
            setImageMatrix(imageMatrix);
            laidOut = true;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);

        // for calculation in onMeasure
        if (bitmap != null){
            // A null bitmap keeps the previous size.
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
    }

    /**
     * Checked first in the touch listener; it starts false and reset clears it, so touch works
     * only after a caller sets it to true.
     */
    public boolean touchEnabled = false;

    /**
     * Whether to account for landscape manga pages
     *
     * @param landscapeMode
     */
    public void setLandscapeMode(boolean landscapeMode) {
        this.landscapeMode = landscapeMode;
    }

    /**
     * Set a paging controller to enable this view to communicate with the manga pager
     *
     * @param pagingController
     */
    public void setPagingController(PagingController pagingController) {
        this.pagingController = pagingController;
    }

    /**
     * Whether to treat the manga as being read from right to left
     *
     * @param rightToLeft
     */
    public void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    /**
     * Set a possibly virtual page number for the manga
     *
     * @param virtualPageNum
     */
    public void setVirtualPageNum(int virtualPageNum) {
        // Like the landscape and direction flags, read only when the clickable areas next load.
        this.virtualPageNum = virtualPageNum;
    }
}
