/*
 * Wraps a Thing inside a Thing subclass, so a library entry can go wherever a Thing is expected
 * while the wrapped Thing stays reachable. Parcelling writes the inherited Thing state first and
 * then the wrapped Thing, and the Parcel constructor reads them back in that same order.
 */
package com.quadanor.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LibraryThing extends Thing {

    private Thing thing;

    public LibraryThing(Thing thing) {
        this.thing = thing;
    }

    protected LibraryThing(Parcel in) {
        super(in);
        thing = in.readParcelable(Thing.class.getClassLoader());
    }

    public Thing getThing() {
        return thing;
    }

    public void setThing(Thing t) {
        this.thing = t;
    }

    @Override
    public String toString() {
        // Returns null when no Thing is wrapped, rather than the inherited string.
        String result = null;
        if (thing != null) {
            result = thing.toString();
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(thing, flags);
    }

    public static final Parcelable.Creator<LibraryThing> CREATOR = new Parcelable.Creator<LibraryThing>() {
        public LibraryThing createFromParcel(Parcel in) {
            return new LibraryThing(in);
        }

        public LibraryThing[] newArray(int size) {
            return new LibraryThing[size];
        }
    };
}
