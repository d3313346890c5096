package com.quadanor.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A folder of the user's library; content type 0 means it holds folders, any other value that it
 * holds things.
 */
public class Folder implements Parcelable {

    // A String, so the server may send the id as a JSON number or a string.
    private String id;
    private String name;
    @SerializedName("content_type")
    private int contentType;
    // The sub-folders, sent with one folder (getFolder) of content type 0.
    private List<Folder> folders;

    public Folder() {
    }

    private Folder(Parcel in) {
        id = in.readString();
        name = in.readString();
        contentType = in.readInt();
        // Sub-folders are read with this same CREATOR. A null list is written as null and reads
        // back as null.
        folders = in.createTypedArrayList(CREATOR);
    }

    public static final Parcelable.Creator<Folder> CREATOR = new Parcelable.Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel in) {
            return new Folder(in);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * 0 means it holds folders; any other value means it holds things.
     */
    public int getContentType() {
        return contentType;
    }

    public List<Folder> getFolders() {
        return folders;
    }

    @Override
    public String toString() {
        // Begins with the default Object form, which is the class name and hash.
        return super.toString() + ": " + id + ", " + name + ", content type " + contentType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(contentType);
        // Same order as the Parcel constructor: id, name, content type, then sub-folders.
        dest.writeTypedList(folders);
    }
}
