/*
 * One image variant, described by type, size label and URL strings, filled by Gson or restored
 * from a parcel. writeToParcel and the private Parcel constructor both use the order type, size,
 * URL, and they must stay in step.
 */
package com.quadanor.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ImageSize implements Parcelable {

    public ImageSize() {
        // nothing to do in here
    }

    /**
     * Parcel strings round-trip null, so unset fields come back as null rather than empty.
     */
    private ImageSize(Parcel in) {
        type = in.readString();
        size = in.readString();
        URL = in.readString();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(size);
        dest.writeString(URL);
    }


    public static final Parcelable.Creator<ImageSize> CREATOR = new Parcelable.Creator<ImageSize>() {
        public ImageSize createFromParcel(Parcel in) {
            return new ImageSize(in);
        }

        public ImageSize[] newArray(int size) {
            return new ImageSize[size];
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String type;
    private String size;
    /**
     * The field name is capitalized, so this annotation maps it to the lowercase JSON key.
     */
    @SerializedName("url")
    private String URL;

}
