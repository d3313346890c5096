/*
 * Holds an image ID and its list of size variants, each a type, size and URL triple. It finds a
 * particular variant's URL by matching the type and size strings. As a Parcelable it writes the ID
 * and then the typed list, and the private Parcel constructor reads them back in that order. The
 * fields are protected so a subclass can extend the parcel layout.
 */
package com.quadanor.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ImageHolder implements Parcelable {

    public ImageHolder() {
        // nothing to do in here
    }

    private ImageHolder(Parcel in) {
        id = in.readLong();
        // readTypedList fills the existing list, which is why imageSizes is initialized at its
        // declaration.
        in.readTypedList(imageSizes, ImageSize.CREATOR);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<ImageSize> getImageSizes() {
        return imageSizes;
    }

    public void setImageSizes(List<ImageSize> imageSizes) {
        this.imageSizes = imageSizes;
    }

    /**
     * Get the large URL of the object
     * @return URL of the object
     */
    public String getLargeImageURL() {
        // Returns the first variant whose type is "preview" and size is "featured", or null if
        // none matches. Each variant needs a non-null type and size, since equals is called on the
        // stored values.
        for (ImageSize imageSize : imageSizes) {
            if (imageSize.getType().equals("preview") && imageSize.getSize().equals("featured")) {
                return imageSize.getURL();
            }
        }
        return null;
    }

    /**
     * Get the large thumb URL of the object
     * @return URL of the object
     */
    public String getLargeThumbImageURL() {
        // Same scan, matching type "thumb" and size "large"; the first match wins.
        for (ImageSize imageSize : imageSizes) {
            if (imageSize.getType().equals("thumb") && imageSize.getSize().equals("large")) {
                return imageSize.getURL();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Reports the featured preview URL, which is "null" when no such variant exists.
        return "id: " + id + " at " + getLargeImageURL();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeTypedList(imageSizes);
    }

    public static Parcelable.Creator<ImageHolder> CREATOR = new Parcelable.Creator<ImageHolder>() {
        public ImageHolder createFromParcel(Parcel in) {
            return new ImageHolder(in);
        }
        public ImageHolder[] newArray(int size) {
            return new ImageHolder[size];
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////////////////////////////////////////////////////////
    protected long id;

    @SerializedName("sizes")
    protected List<ImageSize> imageSizes = new ArrayList<ImageSize>();

}
