/*
 * Holds the code and message of a deferred Wi-Fi reply's error and passes them between components
 * as a Parcelable, writing the int code before the string message.
 */
package com.quadanor.api.printing.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The error object of the "get_deferred_wifi_result" reply.
 */
public class DeferredWifiResponse implements Parcelable {

    public int code;
    public String message;

    /**
     * Reached through CREATOR; the reads must follow writeToParcel's order, int then string, or
     * the fields come back wrong.
     */
    protected DeferredWifiResponse(Parcel in) {
        code = in.readInt();
        message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(code);
        out.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DeferredWifiResponse> CREATOR
            = new Parcelable.Creator<DeferredWifiResponse>() {

        public DeferredWifiResponse createFromParcel(Parcel in) {
            return new DeferredWifiResponse(in);
        }

        public DeferredWifiResponse[] newArray(int size) {
            return new DeferredWifiResponse[size];
        }
    };
}
