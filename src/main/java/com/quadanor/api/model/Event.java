package com.quadanor.api.model;

import android.content.Context;
import android.text.format.DateUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * An event object. An event is sent out when a user does certain things like like or follow other objects.
 * The information we keep around from the server is the following.
 * id: globally unique id for the object
 * type: type of the event
 * message: event message
 * time: time that the event was triggered
 * targets: list of objects that are related to the event
 */
public class Event {

    /**
     * Possible event types
     */
    public enum Type {
        UNKNOWN,
        VIEW,
        DOWNLOAD,
        COMMENT,
        PUBLISH,
        MAKE,
        LIKE,
        UNLIKE,
        COLLECT,
        DERIVE,
        FEATURE,
        FOLLOW,
        UNFOLLOW,
        UPDATE,
        AUTHORIZE,
        UNAUTHORIZE,
        UNCOLLECT,
        UNCOMMENT,
        UNMAKE,
        UNDERIVE,
        UNFEATURE,
        CREATE
    }
    private static final String TAG = Event.class.getSimpleName();

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setType(int type) {
        // Maps a server integer to an enum by ordinal, so reordering or inserting constants
        // changes what old numbers mean. Out-of-range values become UNKNOWN.
        if (type >= 0 && type < Type.values().length) {
            this.type = Type.values()[type];
        } else {
            this.type = Type.UNKNOWN;
        }
    }

    public List<EventTarget> getTargets() {
        return targets;
    }

    /**
     * Gives past-tense labels for a few types; every other type falls back to the constant's name,
     * e.g. "DOWNLOAD".
     */
    public String getAction() {
        String result = type.toString();
        if (type == Type.LIKE) {
            result = "Liked";
        } else if (type == Type.FOLLOW) {
            result = "Followed";
        } else if (type == Type.PUBLISH) {
            result = "Published";
        } else if (type == Type.COLLECT) {
            result = "Collected";
        } else if (type == Type.FEATURE) {
            result = "Featured";
        } else if (type == Type.MAKE) {
            result = "Made";
        } else if (type == Type.CREATE) {
            result = "Created";
        }

        return result;
    }

    /**
     * Retrieves the first EventTarget in a list of EventTargets associated with this Event. Note that
     * depending on the event, the target could be a Thing or a user.
     */
    public EventTarget getFirstEventTarget() {
        return (targets != null && targets.size() > 0) ? targets.get(0) : null;
    }

    /**
     * Retrieves the first EventTarget in the list of source EventTargets of this Event.
     */
    public EventTarget getFirstSourceEventTarget() {
        return (sources != null && sources.size() > 0) ? sources.get(0) : null;
    }

    /**
     * Retrieve the large thumbnail image URL of the first target
     */
    public URL getDefaultImageURL() {

        EventTarget eventTarget = getFirstEventTarget();

        if(eventTarget == null) {
            return null;
        }

        ImageHolder imageHolder = eventTarget.getImageHolder();

        if(imageHolder == null) {
            return null;
        }

        URL url;
        // A null large-thumbnail URL also throws MalformedURLException, so a missing size falls
        // back to the plain thumbnail as well.
        try {
            url = new URL(imageHolder.getLargeThumbImageURL());
        } catch (MalformedURLException ignore) {
            // fall back to thumbnail URL when there is no valid large thumbnail URL
            url = getThumbnailURL();
        }
        return url;
    }

    public URL getThumbnailURL() {
        EventTarget eventTarget = getFirstEventTarget();
        return  (eventTarget != null) ? eventTarget.getThumbnail() : null;
    }

    /**
     * Retrieves the age of this message.
     * @param context This is used to get the age of the message in readable text.
     */
    public CharSequence getAge(Context context) {
        // Returns an empty string when no time is set.
        CharSequence result = "";
        if (time != null) {
            // Gives relative text such as "5 minutes ago", abbreviated.
            result = DateUtils.getRelativeTimeSpanString(context, time.getTime(), true);
        }
        return result;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return super.toString() + ", " + id + " "+type+": "+message +"@" +time +", targets " +(targets != null ? targets.size() : "none");
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private long id;
    private Type type;
    private String message;
    private Date time;
    /**
     * Package-private so that same-package code can fill these in.
     */
    List<EventTarget> targets;
    List<EventTarget> sources;
}
