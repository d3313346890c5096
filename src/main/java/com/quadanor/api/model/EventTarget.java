/*
 * Gson-mapped target of an event, carrying URLs for a thing, a user or a make, plus a thumbnail
 * and a default image. getTargetURL picks the first URL that is set.
 */
package com.quadanor.api.model;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

public class EventTarget {
    @SerializedName("things_url")
    private URL thingURL;

    @SerializedName("users_url")
    private URL userURL;

    private URL thumbnail;

    @SerializedName("makes_url")
    private URL makeURL;

    @SerializedName("default_image")
    private ImageHolder imageHolder;

    @Override
    public String toString() {
        return super.toString() + " "+ thumbnail + ", " + thingURL + ", " + userURL + ", " + imageHolder;
    }

    public URL getThumbnail() {
        return thumbnail;
    }

    public URL getThingURL() {
        return thingURL;
    }

    public URL getUserURL() {
        return userURL;
    }

    /**
     * Get the image holder for this target
     * @return thing image holder
     */
    public ImageHolder getImageHolder() {
        return imageHolder;
    }

    public URL getTargetURL() {
        // The order matters: thing, then make, then user, so a target with both a thing URL and a
        // user URL resolves to the thing. It returns null when none of the three is set.
        return thingURL != null ?  thingURL : (makeURL != null ? makeURL : (userURL != null ? userURL : null));
    }
}
