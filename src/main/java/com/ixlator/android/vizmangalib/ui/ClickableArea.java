package com.ixlator.android.vizmangalib.ui;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A clickable item in a manga page consisting of a rectangle and a possible action
 *
 */
public class ClickableArea implements Parcelable {

    private Rect baseRect;
    private Rect rect;
    private ClickableAction action;
    private int index;
    private int kind;

    private final static String TAG = ClickableArea.class.getSimpleName();

    /**
     * The parcelable creator for this object
     */
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<ClickableArea> CREATOR = new Creator() {
        @Override
        public ClickableArea createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return newArrayOf(size);
        }

        public ClickableArea readFromParcel(Parcel source) {
            return new ClickableArea(source);
        }

        public ClickableArea[] newArrayOf(int size) {
            return new ClickableArea[size];
        }
    };

    /**
     * Default constructor
     *
     * @param index the index of the area
     * @param kind the kind of area
     * @param rect the area on the manga page
     * @param action a possible clickable action
     */
    public ClickableArea(int index, int kind, Rect rect, ClickableAction action) {
        // baseRect keeps the caller's Rect as the reset source, while rect is a separate copy that
        // scaling mutates; changes the caller makes to its Rect show up on the next resetRect.
        this.baseRect = rect;
        this.rect = new Rect(rect);
        this.action = action;
        this.index = index;
        this.kind = kind;


    }

    public ClickableArea(Parcel in) {
        this.readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // Read order must mirror writeToParcel exactly: index, kind, baseRect, rect, action.
        this.index = in.readInt();
        this.kind = in.readInt();
        this.baseRect = in.readParcelable(Rect.class.getClassLoader());
        this.rect = in.readParcelable(Rect.class.getClassLoader());
        this.action = in.readParcelable(ClickableAction.class.getClassLoader());
    }

    /**
     * Reset translation and scaling
     */
    public void resetRect() {
        // A fresh copy is taken so later scaling never alters baseRect.
        this.rect = new Rect(baseRect);
    }

    /**
     * Scale the area by a given factor and translate by an offset
     *
     * @param factor the scaling factor
     * @param xOffset the x offset
     * @param yOffset the y offset
     */
    public void scaleAndTranslate(float factor, float xOffset, float yOffset) {
        // Width and height are taken before the corners move so the size scales from the old rect;
        // e.g. left 10, width 20, factor 2 and xOffset 5 give left 25 and right 65.
        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;

        // The float results are truncated toward zero by the int cast, so repeated calls can drift
        // by a pixel.
        int left = (int) ((rect.left * factor) + xOffset);
        int top = (int) ((rect.top * factor) + yOffset);

        rect.set(left, top, left + (int) (width * factor), top + (int) (height * factor));
    }

    /**
     * Check if the given point is contained within this area
     *
     * @param point the point to search for
     * @return true if the point is contained, false if not
     */
    public boolean containsPoint(PointF point) {
        // The point is truncated to ints, and Rect.contains excludes the right and bottom edges.
        return rect.contains((int) point.x, (int) point.y);
    }

    /**
     * Calculate the distance from the area center to the given point
     *
     * @param point the given point
     * @return the distance
     */
    public double distanceToCenter(PointF point) {
        // Euclidean distance to the rect center; rect.centerX and centerY are integers, so the
        // center is rounded.
        return Math.sqrt(Math.pow(point.x - rect.centerX(), 2) + Math.pow(point.y - rect.centerY(), 2));
    }

    /**
     * Get the action of this area
     *
     * @return the action of this area
     */
    public ClickableAction getAction() {
        return action;
    }


    /**
     * Get the rectangle of this area
     *
     * @return the rectangle of this area
     */
    public Rect getRect() {
        // This returns the live Rect, so callers that change it change this area.
        return rect;
    }

    /**
     * Get the index of this area
     *
     * @return the index of this area
     */
    public int getIndex() {
        return index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return ClickableArea.class.getSimpleName() + ": area => " + rect + " : action => " + action;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel in the Parcel constructor.
        dest.writeInt(this.index);
        dest.writeInt(this.kind);
        dest.writeParcelable(this.baseRect, flags);
        dest.writeParcelable(this.rect, flags);
        dest.writeParcelable(this.action, flags);
    }
}
