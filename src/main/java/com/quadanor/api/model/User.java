/*
 * Holds an account's profile as mapped from JSON, plus unannotated fields that are set through
 * setters, and moves the profile between components as a Parcel. The private Parcel constructor
 * and writeToParcel copy the exposed profile fields by hand in one shared order. getFullName picks
 * the best available display name, and isSameUserAs compares users by name without regard to case.
 */
package com.quadanor.api.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Fields marked @Expose are part of the mapped form; password, country, industry, newsletter and
 * avatarImage have no mapping annotation and are not parcelled.
 */
public class User implements Parcelable {

    /**
     * Exposed for mapping but never parcelled, so a User rebuilt from a Parcel returns null from
     * getOAuthToken.
     */
    @Expose
    @SerializedName("token")
    private String token;
    private String password;
    @Expose
    private long id;
    @Expose
    private String name;
    @Expose
    @SerializedName("first_name")
    private String firstName;
    @Expose
    @SerializedName("last_name")
    private String lastName;
    @Expose
    private String url;
    @Expose
    @SerializedName("public_url")
    private String publicUrl;
    @Expose
    private String thumbnail;
    @Expose
    private String bio;
    @Expose
    private String location;
    @Expose
    private String registered;
    @Expose
    @SerializedName("last_active")
    private String lastActive;

    @Expose
    @SerializedName("cover_image")
    private ImageHolder coverImage;
    @Expose
    @SerializedName("things_url")
    private String thingsUrl;
    @Expose
    @SerializedName("copies_url")
    private String copiesUrl;
    @Expose
    @SerializedName("likes_url")
    private String likesUrl;
    @Expose
    @SerializedName("default_license")
    private String defaultLicense;
    @Expose
    private String email;
    @Expose
    @SerializedName("is_following")
    private boolean isFollowing;

    private String country;
    private String industry;
    private boolean newsletter;
    /**
     * transient keeps the bitmap out of both Gson output and Java serialization.
     */
    private transient Bitmap avatarImage;

    public User() {
    }

    /**
     * Reads in the same order writeToParcel writes. Token and the unannotated fields stay at their
     * defaults.
     */
    private User(Parcel in) {
        id = in.readLong();
        name = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        url = in.readString();
        publicUrl = in.readString();
        thumbnail = in.readString();
        bio = in.readString();
        location = in.readString();
        registered = in.readString();
        lastActive = in.readString();
        coverImage = in.readParcelable(ImageHolder.class.getClassLoader());
        thingsUrl = in.readString();
        copiesUrl = in.readString();
        likesUrl = in.readString();
        defaultLicense = in.readString();
        email = in.readString();
        // Any nonzero int reads as true; writeToParcel only ever writes 1 or 0.
        isFollowing = in.readInt() != 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Boxes the primitive id, so it never returns null. setId unboxes its argument, so passing
     * null throws a NullPointerException.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public ImageHolder getCoverImage() {
        return coverImage;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setFollowing(boolean following) {
        isFollowing = following;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(url);
        dest.writeString(publicUrl);
        dest.writeString(thumbnail);
        dest.writeString(bio);
        dest.writeString(location);
        dest.writeString(registered);
        dest.writeString(lastActive);
        dest.writeParcelable(coverImage, flags);
        dest.writeString(thingsUrl);
        dest.writeString(copiesUrl);
        dest.writeString(likesUrl);
        dest.writeString(defaultLicense);
        dest.writeString(email);
        dest.writeInt(isFollowing ? 1 : 0);
    }

    /**
     * Tries first plus last name, then last alone, then first alone, treating null and empty
     * alike. Otherwise it falls back to name or an empty string, so it never returns null. For
     * example, first "Sam" with an empty last name gives "Sam", and both "Sam" and "Lee" give "Sam
     * Lee".
     */
    public String getFullName() {
        if (firstName != null && (!firstName.isEmpty()) && lastName != null && (!lastName.isEmpty())) {
            return firstName + " " + lastName;
        } else if (lastName != null && (!lastName.isEmpty())) {
            return lastName;
        } else if (firstName != null && (!firstName.isEmpty())) {
            return firstName;
        } else {
            return getName() == null ? "" : getName();
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public boolean getNewsletter() {
        return newsletter;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    public String getOAuthToken() {
        return this.token;
    }

    public Bitmap getAvatarImage() {
        return avatarImage;
    }

    public void setAvatarImage(Bitmap avatarImage) {
        this.avatarImage = avatarImage;
    }

    /**
     * Compares names after lowercasing both in the default locale, so "Maker" matches "maker".
     * Both this user's name and the other user's name must be non-null, or a NullPointerException
     * is thrown.
     */
    public boolean isSameUserAs(User anotherUser) {
        return this.name.toLowerCase().equals(anotherUser.getName().toLowerCase());
    }

    /**
     * Runs the same case-insensitive check against a plain name string, which must be non-null.
     */
    public boolean isSameUserAs(String anotherUserName) {
        return this.name.toLowerCase().equals(anotherUserName.toLowerCase());
    }
}
