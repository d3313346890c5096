/*
 * Holds one published item as mapped from JSON field names and moves it between Android components
 * as a Parcel. Gson fills the fields through the serialized-name annotations. The Parcel
 * constructor and writeToParcel copy the same fields by hand in one fixed order, including the
 * nested creator and image objects and the details list. getAge turns the added date into display
 * text. A subclass extends the parcel format by calling the protected constructor and
 * super.writeToParcel first, then handling its own fields.
 */
package com.quadanor.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Thing implements Parcelable {
    /**
     * Starts as an empty list rather than null because the Parcel constructor fills this existing
     * instance instead of assigning a new one. getDetailsParts hands out this same list, so a
     * caller's changes alter the object.
     */
    @SerializedName("details_parts")
    private List<DetailsParts> detailsParts = new ArrayList<>();
    private long id;
    private String name;
    private String url;
    @SerializedName("public_url")
    private String publicUrl;
    private String thumbnail;
    // Fully qualified: the inherited Parcelable.Creator would otherwise shadow the model class.
    private com.quadanor.api.model.Creator creator;
    /**
     * Null when the source has no added value; getAge handles that case.
     */
    @SerializedName("added")
    private Date addedDate;
    @SerializedName("is_featured")
    private boolean isFeatured;
    @SerializedName("like_count")
    private int likeCount;
    @SerializedName("is_liked")
    private boolean isLiked;
    @SerializedName("instructions_html")
    private String instructionsAsHtml;
    @SerializedName("description_html")
    private String descriptionAsHtml;
    private String description;
    private String instructions;
    private String license;
    @SerializedName("collect_count")
    private int collectCount;
    @SerializedName("is_collected")
    private boolean isCollected;
    /**
     * May be null; writeParcelable and readParcelable carry a null through unchanged.
     */
    @SerializedName("default_image")
    private ImageHolder imageHolder;
    @SerializedName("details")
    private String thingDetails;

    public Thing() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Parcel values carry no
     * names, so adding, removing or reordering a field on one side only shifts every later read
     * and corrupts the object.
     */
    protected Thing(Parcel in) {
        id = in.readLong();
        name = in.readString();
        url = in.readString();
        publicUrl = in.readString();
        thumbnail = in.readString();
        creator = in.readParcelable(com.quadanor.api.model.Creator.class.getClassLoader());
        // The date travels as a Java-serialized object, so the cast restores its type, and a null
        // date comes back as null.
        addedDate = (Date) in.readSerializable();
        // Booleans travel as ints, 1 for true and 0 for false, matching the ternaries in
        // writeToParcel.
        isFeatured = in.readInt() == 1;
        likeCount = in.readInt();
        isLiked = in.readInt() == 1;
        instructionsAsHtml = in.readString();
        descriptionAsHtml = in.readString();
        description = in.readString();
        instructions = in.readString();
        license = in.readString();
        collectCount = in.readInt();
        isCollected = in.readInt() == 1;
        imageHolder = in.readParcelable(ImageHolder.class.getClassLoader());
        thingDetails = in.readString();
        // Fills the list made by the field initializer, rebuilding each element with the
        // DetailsParts creator. It is read last because writeToParcel writes it last.
        in.readTypedList(this.detailsParts, DetailsParts.CREATOR);
    }

    /**
     * The framework finds this static field by name when unparcelling. createFromParcel delegates
     * to the Parcel constructor, and newArray only allocates an empty array.
     */
    public static final Creator<Thing> CREATOR = new Creator<Thing>() {
        @Override
        public Thing createFromParcel(Parcel in) {
            return new Thing(in);
        }

        @Override
        public Thing[] newArray(int size) {
            return new Thing[size];
        }
    };

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionAsHtml() {
        return descriptionAsHtml;
    }

    public void setDescriptionAsHtml(String descriptionAsHtml) {
        this.descriptionAsHtml = descriptionAsHtml;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getInstructionsAsHtml() {
        return instructionsAsHtml;
    }

    public void setInstructionsAsHtml(String instructionsAsHtml) {
        this.instructionsAsHtml = instructionsAsHtml;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public Date getAddedDate() {
        return addedDate;
    }

    /**
     * Formats the added date through DateUtils relative to the current time, with the preposition
     * form enabled. Returns an empty string, never null, when there is no added date.
     */
    public CharSequence getAge(Context context) {
        if (getAddedDate() != null) {
            return DateUtils.getRelativeTimeSpanString(context, getAddedDate().getTime(), true);
        } else {
            return "";
        }
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    public void setFeatured(boolean featured) {
        isFeatured = featured;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    public int getCollectCount() {
        return collectCount;
    }

    public void setCollectCount(int collectCount) {
        this.collectCount = collectCount;
    }

    public boolean isCollected() {
        return isCollected;
    }

    public void setCollected(boolean collected) {
        isCollected = collected;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public com.quadanor.api.model.Creator getCreator() {
        return creator;
    }

    public void setCreator(com.quadanor.api.model.Creator creator) {
        this.creator = creator;
    }

    public ImageHolder getImageHolder() {
        return imageHolder;
    }

    public void setImageHolder(ImageHolder imageHolder) {
        this.imageHolder = imageHolder;
    }

    public String getThingDetails() {
        return thingDetails;
    }

    public List<DetailsParts> getDetailsParts() {
        return detailsParts;
    }

    @Override
    public String toString() {
        // Starts with Object's class-name-and-hash text, then the id, the name, and the creator
        // and image objects' own string forms; null members print as "null".
        return super.toString() + ": " + id + ", " + name + ", " + "creator" +
                ": " + creator + ", " + "image" + ": " + imageHolder;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(publicUrl);
        dest.writeString(thumbnail);
        dest.writeParcelable(creator, flags);
        dest.writeSerializable(addedDate);
        dest.writeInt(isFeatured ? 1 : 0);
        dest.writeInt(likeCount);
        dest.writeInt(isLiked ? 1 : 0);
        dest.writeString(instructionsAsHtml);
        dest.writeString(descriptionAsHtml);
        dest.writeString(description);
        dest.writeString(instructions);
        dest.writeString(license);
        dest.writeInt(collectCount);
        dest.writeInt(isCollected ? 1 : 0);
        dest.writeParcelable(imageHolder, flags);
        dest.writeString(thingDetails);
        dest.writeTypedList(detailsParts);
    }
}
