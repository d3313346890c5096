/*
 * Holds a typed, named item whose text lives in a Gson-mapped "data" list of content entries, and
 * moves it between components as a Parcelable. The parcel layout is type, then name, then an entry
 * count, then each entry's content string. The private constructor reads exactly what
 * writeToParcel writes, so the two must change together. Callers should check hasContent before
 * getContent, which reads only the first entry.
 */
package com.quadanor.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DetailsParts implements Parcelable {

    @SerializedName("type")
    private String type;
    @SerializedName("name")
    private String name;
    @SerializedName("data")
    private List<DetailsContent> parts = new ArrayList<DetailsContent>();

    private DetailsParts(Parcel in) {
        this.type = in.readString();
        this.name = in.readString();
        // Counts down from the parcelled count; a count of zero leaves the list empty.
        for (int i = in.readInt(); i > 0; i--) {
            parts.add(new DetailsContent(in));
        }
    }

    public String getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public boolean hasContent() {
        // The list may be null after Gson builds the object, so a null list and an empty list both
        // count as having no content.
        return parts != null && !parts.isEmpty();
    }

    /**
     * Only the first part is ever read.
     */
    public String getContent() {
        // Throws on an empty or null list, so guard this call with hasContent.
        return parts.get(0).getContent();
    }

    @Override
    public String toString() {
        return "type: " + type + ", name: " + name;
    }

    public static final Parcelable.Creator<DetailsParts> CREATOR = new Parcelable.Creator<DetailsParts>() {
        public DetailsParts createFromParcel(Parcel in) {
            return new DetailsParts(in);
        }

        public DetailsParts[] newArray(int size) {
            return new DetailsParts[size];
        }
    };

    /**
     * Each entry parcels only its content string; the outer class writes and reads entries inline
     * rather than going through a Creator.
     */
    public class DetailsContent implements Parcelable {

        @SerializedName("content")
        private String content;

        protected DetailsContent(Parcel in) {
            this.content = in.readString();
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.content);
        }

        public final Parcelable.Creator<DetailsContent> CREATOR = new Parcelable.Creator<DetailsContent>() {
            @Override
            public DetailsContent createFromParcel(Parcel source) {
                return new DetailsContent(source);
            }

            @Override
            public DetailsContent[] newArray(int size) {
                return new DetailsContent[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.name);
        // Writing 0 for a null list makes the reader's loop run zero times, which keeps the name
        // and the entries aligned in the stream.
        dest.writeInt(parts == null ? 0 : parts.size());
        if (parts != null) {
            for (DetailsContent part : parts) {
                part.writeToParcel(dest, flags);
            }
        }
    }
}
