package com.ixlator.android.vizmangalib.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A clickable item in a manga page consisting of action descriptions
 *
 */
public class ClickableAction implements Parcelable {

    private String name;
    private String target;

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<ClickableAction> CREATOR = new Creator() {
        @Override
        public ClickableAction createFromParcel(Parcel parcel) {
            // The creator delegates to the Parcel constructor, so all field reading lives in
            // readFromParcel.
            return readFromParcel(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return newArrayOf(size);
        }

        public ClickableAction readFromParcel(Parcel source) {
            return new ClickableAction(source);
        }

        public ClickableAction[] newArrayOf(int size) {
            return new ClickableAction[size];
        }
    };

    /**
     * Default constructor
     *
     * @param name the name of the action
     * @param target the target of the action
     */
    public ClickableAction(String name, String target) {
        this.name = name;
        this.target = target;
    }

    public ClickableAction(Parcel parcel) {
        this.readFromParcel(parcel);
    }

    private void readFromParcel(Parcel parcel) {
        // Fields are read in the same order writeToParcel writes them; changing one side without
        // the other swaps name and target.
        this.name = parcel.readString();
        this.target = parcel.readString();
    }

    /**
     * Get the name of the action
     *
     * @return name of the action
     */
    public String getName() {
        return name;
    }

    /**
     * Get the target of the action
     *
     * @return target of the action
     */
    public String getTarget() {
        return target;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match readFromParcel: name first, then target.
        dest.writeString(name);
        dest.writeString(target);
    }

    @Override
    public String toString() {
        // Null fields print as "null" through string concatenation.
        return "Action => " + name + ":" + target;
    }

}
