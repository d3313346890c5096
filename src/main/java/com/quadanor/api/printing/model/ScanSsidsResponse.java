/*
 * Holds the access points a printer reports from an SSID scan and passes them between components
 * as a Parcelable. writeToParcel writes a count, then each point's name, password, path and
 * strength in that order, and the Parcel constructor reads them back the same way.
 */
package com.quadanor.api.printing.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The reply to an SSID scan: the access points the printer can see.
 */
public class ScanSsidsResponse implements Parcelable {

    public ArrayList<PrinterResponse.AccessPoint> result;

    protected ScanSsidsResponse(Parcel in) {
        int count = in.readInt();
        // A negative count leaves result null rather than empty.
        if (count >= 0) {
            result = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Each point is rebuilt field by field, because AccessPoint is written as plain
                // values here and not as a Parcelable.
                PrinterResponse.AccessPoint accessPoint = new PrinterResponse.AccessPoint();
                accessPoint.name = in.readString();
                accessPoint.password = in.readString();
                accessPoint.path = in.readString();
                accessPoint.strength = in.readInt();
                result.add(accessPoint);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A count of -1 marks a null list, so null comes back null and an empty list comes back
        // empty; for example, two points write 2 and then eight values.
        out.writeInt(result == null ? -1 : result.size());
        if (result != null) {
            for (PrinterResponse.AccessPoint accessPoint : result) {
                out.writeString(accessPoint.name);
                out.writeString(accessPoint.password);
                out.writeString(accessPoint.path);
                out.writeInt(accessPoint.strength);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ScanSsidsResponse> CREATOR
            = new Parcelable.Creator<ScanSsidsResponse>() {

        public ScanSsidsResponse createFromParcel(Parcel in) {
            return new ScanSsidsResponse(in);
        }

        public ScanSsidsResponse[] newArray(int size) {
            return new ScanSsidsResponse[size];
        }
    };
}
