/*
 * Holds whether the printer's cloud reflector is enabled, as read from the reply's
 * reflector_enabled field, and passes that flag between components as a Parcelable.
 */
package com.quadanor.api.printing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The result of "get_cloud_services_info".
 */
public class ReflectorResponse implements Parcelable {

    @SerializedName("reflector_enabled")
    public boolean reflectorEnabled;

    public boolean getReflectorEnabled() {
        return reflectorEnabled;
    }

    protected ReflectorResponse(Parcel in) {
        // The flag travels as one byte: writeToParcel writes 1 for true and 0 for false, and any
        // nonzero byte reads back as true.
        reflectorEnabled = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByte((byte) (reflectorEnabled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ReflectorResponse> CREATOR
            = new Parcelable.Creator<ReflectorResponse>() {

        public ReflectorResponse createFromParcel(Parcel in) {
            return new ReflectorResponse(in);
        }

        public ReflectorResponse[] newArray(int size) {
            return new ReflectorResponse[size];
        }
    };
}
