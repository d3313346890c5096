/*
 * Represents a made copy of an item. It parcels as a Thing, then appends the original item and the
 * maker, and it forwards the collect count and collected state to the original item.
 */
package com.quadanor.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ThingCopy extends Thing {
    Thing thing;
    User maker;

    /**
     * Reads the inherited fields first through super(in), then the original and the maker,
     * mirroring writeToParcel; swapping these steps misaligns every read.
     */
    protected ThingCopy(Parcel in) {
        super(in);
        thing = in.readParcelable(Thing.class.getClassLoader());
        maker = in.readParcelable(User.class.getClassLoader());
    }

    public static final Parcelable.Creator<ThingCopy> CREATOR = new Parcelable.Creator<ThingCopy>() {
        @Override
        public ThingCopy createFromParcel(Parcel in) {
            return new ThingCopy(in);
        }

        @Override
        public ThingCopy[] newArray(int size) {
            return new ThingCopy[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Thing getThing() {
        return thing;
    }

    public User getMaker() {
        return maker;
    }

    @Override
    public String toString() {
        // Needs maker, thing and thing's creator to be non-null, or a NullPointerException is
        // thrown.
        return super.getId() + " made by " + maker.getName() + ", based on "
                + thing.getId() + " " + thing.getName() + " by " + thing.getCreator().getName();
    }

    /**
     * This and the next three methods read and write the wrapped original rather than the
     * inherited fields, so thing must be non-null.
     */
    @Override
    public int getCollectCount() {
        return getThing().getCollectCount();
    }

    @Override
    public void setCollectCount(int collectCount) {
        getThing().setCollectCount(collectCount);
    }

    @Override
    public boolean isCollected() {
        return getThing().isCollected();
    }

    @Override
    public void setCollected(boolean collected) {
        getThing().setCollected(collected);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(thing, flags);
        dest.writeParcelable(maker, flags);
    }

}
