/*
 * Holds a printer's registration record, filled either by Gson from its JSON keys, from a string
 * map, or from a Parcel. The raw type string maps to a PrinterType, which in turn selects a
 * PrinterTypeID. convertToPrinter combines both with the name into a Printer. Parcel writing and
 * reading use the same fixed field order.
 */
package com.quadanor.api.printing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class DeviceRegPrinter implements Parcelable {

    @SerializedName("type") String type;
    @SerializedName("name") String name;
    @SerializedName("mb_id") int mbID;
    @SerializedName("role")
    String role;
    @SerializedName("serial_no")
    String serialNumber;
    @SerializedName("updated_dt")
    String updatedDate;
    @SerializedName("email")
    String email;

    private final String TAG = DeviceRegPrinter.class.getSimpleName();

    /**
     * Reads only the map keys "type", "iserial_no" and "name"; missing keys become "Unknown"
     * through the setters, and role, email, date and mbID keep their defaults.
     */
    public DeviceRegPrinter(Map<String, String> data) {
    	setType(data.get("type"));
    	setSerial(data.get("iserial_no"));
    	setName(data.get("name"));
    }

    public String toString() {
    	return "[name = " + name + ", type = " + type + ", serial = " + serialNumber +  "]";
    }

	/**
	 * A null serial is stored as "Unknown" rather than null.
	 */
	public void setSerial(String serial) {
		if (serial != null) {
			this.serialNumber = serial;
		}
		else {
			serialNumber = "Unknown";
		}
	}

	public void setName(String name) {
		if (name != null) {
			this.name = name;
		}
		else {
			this.name = "Unknown";
		}
	}
	
	public void setType(String type) {
		if (type != null) {
			this.type = type;
		}
		else {
			this.type = "Unknown";
		}
	}
	
	/**
	 * Switching on a null type throws NullPointerException, which can happen when the object came
	 * from Gson or a Parcel rather than the setters; two names map to each type, and anything
	 * else, including "Unknown", gives kInvalidType.
	 */
	public Printer.PrinterType getType() {
		switch(type) {
			case "mini_8":
			case "quack_quack": return Printer.PrinterType.kReplicatorMini2;
			case "replicator_b":
			case "horseshoe": return Printer.PrinterType.kReplicatorPlus;
			case "z18_6":
			case "moose": return Printer.PrinterType.kReplicatorZ18;

			// Replicator 5, Mini
			case "replicator_5": 
			case "platypus": return Printer.PrinterType.kReplicator;
			case "mini_4":
			case "tinkerbell": return Printer.PrinterType.kReplicatorMini;

			default: return Printer.PrinterType.kInvalidType;
		}
	}

	/**
	 * Derived through getType, so an unrecognised type string ends as PrinterTypeID.kInvalidType.
	 */
	public Printer.PrinterTypeID getMachineId() {
		switch(getType()) {
			case kReplicatorMini: return Printer.PrinterTypeID.kReplicatorMini;
			case kReplicatorMini2: return Printer.PrinterTypeID.kReplicatorMini2;
			case kReplicatorZ18: return Printer.PrinterTypeID.kReplicatorZ18;
			case kReplicatorPlus: return Printer.PrinterTypeID.kReplicatorPlus;
			case kReplicator: return Printer.PrinterTypeID.kReplicator;
			default: return Printer.PrinterTypeID.kInvalidType;
		}
	}
	
	public String getName() {
		return name;
	}
	
	public String getSerial() {
		return serialNumber;
	}
	
	
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the registration fields to the parcel
     */
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(role);
    	dest.writeString(serialNumber);
    	dest.writeString(updatedDate);
    	dest.writeString(email);
    	dest.writeInt(mbID);
    	dest.writeString(type);
    	dest.writeString(name);
    }


    /**
     * Reads in the same order that writeToParcel writes.
     */
    protected DeviceRegPrinter(Parcel in) {
        role = in.readString();
        serialNumber = in.readString();
        updatedDate = in.readString();
        email = in.readString();
        mbID = in.readInt();
        type = in.readString();
        name = in.readString();
    }

    /**
     * Android looks up this static field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<DeviceRegPrinter> CREATOR
            = new Parcelable.Creator<DeviceRegPrinter>() {

        public DeviceRegPrinter createFromParcel(Parcel in) {
            return new DeviceRegPrinter(in);
        }

        public DeviceRegPrinter[] newArray(int size) {
            return new DeviceRegPrinter[size];
        }

    };
    
    /**
     * Copies only type, name and machine id, plus a fixed API version string; serial, role and
     * email are not carried over.
     */
    public Printer convertToPrinter() {
    	Printer printer = new Printer();
    	printer.setMachineType(this.getType());
    	printer.setMachineName(this.getName());
    	printer.setMachineId(this.getMachineId());
    	printer.setApiVersion("1.8.0");
    	return printer;
    }


}
