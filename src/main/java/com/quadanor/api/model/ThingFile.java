/*
 * Holds one file of a Thing as Gson reads it from JSON, and passes it between Android components
 * as a Parcelable. writeToParcel writes the id, name, download URL and image in a fixed order, and
 * the private Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.quadanor.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One file of a Thing. It is parsed with a plain Gson, so it holds no Date fields.
 */
public class ThingFile implements Parcelable {

    private long id;
    private String name;
    @SerializedName("download_url")
    private String fileUrl;
    @SerializedName("default_image")
    private ImageHolder imageHolder;

    public ThingFile() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private ThingFile(Parcel in) {
        id = in.readLong();
        name = in.readString();
        fileUrl = in.readString();
        // readParcelable needs ImageHolder's class loader to rebuild the nested image; a null
        // imageHolder written by writeParcelable reads back as null.
        imageHolder = in.readParcelable(ImageHolder.class.getClassLoader());
    }

    public static final Parcelable.Creator<ThingFile> CREATOR = new Parcelable.Creator<ThingFile>() {
        @Override
        public ThingFile createFromParcel(Parcel in) {
            return new ThingFile(in);
        }

        @Override
        public ThingFile[] newArray(int size) {
            return new ThingFile[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * The only setter, so the download URL can be replaced after parsing; the new value is the one
     * writeToParcel passes on.
     */
    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public ImageHolder getImageHolder() {
        return imageHolder;
    }

    @Override
    public String toString() {
        return super.toString() + ": " + id + ", " + name + ", " + fileUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(fileUrl);
        dest.writeParcelable(imageHolder, flags);
    }
}
