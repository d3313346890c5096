// Stand-in for Play services' SafeParcelReader (not on Maven Central): reads the fields g reads
// from a SafeParcel object (header 0x4F45 + size, then (size << 16 | id) field headers).
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

import java.util.ArrayList;

/**
 * Reads the same SafeParcel header and field layout as Play services' SafeParcelReader, but only
 * the readers g uses are here; the public class's other readers, such as those for booleans,
 * bundles or parcelables, are absent in this stub.
 */
public final class a_2 {
    /** ParseException */
    public static class a_3 extends RuntimeException {
        public a_3(String message, Parcel parcel) {
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }

    /** readHeader */
    public static int a(Parcel parcel) {
        return parcel.readInt();
    }

    /** getFieldId */
    public static int a(int header) {
        return header & 0xFFFF;
    }

    private static int size(Parcel parcel, int header) {
        if ((header & 0xFFFF0000) != 0xFFFF0000) {
            return (header >> 16) & 0xFFFF;
        }
        return parcel.readInt();
    }

    private static void size(Parcel parcel, int header, int expected) {
        int size = size(parcel, header);
        if (size != expected) {
            throw new a_3("Expected size " + expected + " got " + size, parcel);
        }
    }

    /** validateObjectHeader: returns the position where the object ends. */
    public static int b(Parcel parcel) {
        int header = a(parcel);
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        if (a(header) != 20293) {
            throw new a_3("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
        }
        int end = start + size;
        if (end < start || end > parcel.dataSize()) {
            throw new a_3("Size read is invalid start=" + start + " end=" + end, parcel);
        }
        return end;
    }

    /** skipUnknownField */
    public static void b(Parcel parcel, int header) {
        int size = size(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    /** readInt */
    public static int d(Parcel parcel, int header) {
        size(parcel, header, 4);
        return parcel.readInt();
    }

    /** readLong */
    public static long f(Parcel parcel, int header) {
        size(parcel, header, 8);
        return parcel.readLong();
    }

    /** readFloat */
    public static float h(Parcel parcel, int header) {
        size(parcel, header, 4);
        return parcel.readFloat();
    }

    /** createString; size 0 is null */
    public static String k(Parcel parcel, int header) {
        int size = size(parcel, header);
        int pos = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        String value = parcel.readString();
        parcel.setDataPosition(pos + size);
        return value;
    }

    /** createStringList; size 0 is null */
    public static ArrayList<String> n(Parcel parcel, int header) {
        int size = size(parcel, header);
        int pos = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        ArrayList<String> value = parcel.createStringArrayList();
        parcel.setDataPosition(pos + size);
        return value;
    }
}
