package com.quadanor.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user who created a Thing, read from the thing's "creator" object.
 */
public class Creator implements Parcelable {

    private String name;

    public Creator() {
    }

    private Creator(Parcel in) {
        // The name is the whole parcelled state. A new field must be written and read in the same
        // order in both places.
        name = in.readString();
    }

    // Fully qualified: inside this class the simple name Creator means Parcelable.Creator.
    public static final Parcelable.Creator<com.quadanor.api.model.Creator> CREATOR = new Parcelable.Creator<com.quadanor.api.model.Creator>() {
        @Override
        public com.quadanor.api.model.Creator createFromParcel(Parcel in) {
            return new com.quadanor.api.model.Creator(in);
        }

        @Override
        public com.quadanor.api.model.Creator[] newArray(int size) {
            return new com.quadanor.api.model.Creator[size];
        }
    };

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Returns null when the creator object has no name.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }
}
