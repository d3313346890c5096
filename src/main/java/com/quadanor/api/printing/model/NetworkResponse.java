/*
 * Holds a device's network settings, filled by Gson from JSON keys such as "static", "ip" and
 * "dns". It implements Parcelable so that it can pass between Android components. writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package com.quadanor.api.printing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class NetworkResponse implements Parcelable {
	
	@SerializedName("static") public boolean hasStaticIP;
	@SerializedName("ip") public String ipAddress;
	@SerializedName("state") public String connectionType;
	@SerializedName("netmask") public String subnetMask;
	@SerializedName("name") public String networkName;
	@SerializedName("wifi") public String wifiState;
	@SerializedName("gateway") public String gateway;
	@SerializedName("dns") public String[] dns;
	
	@Override
	public String toString() {
		// Shows only the IP address, not the other settings.
		return "ipAddress="+ipAddress;
	}
	
	public String[] getDns() {
		return dns;
	}
	
	public boolean isStatic() {
		return hasStaticIP;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	public String getSubnetMask() {
		return subnetMask;
	}
	
	public String getNetworkName() {
		return networkName;
	}
	
	public String getWifiState() {
		return wifiState;
	}
	
	public String getGateway() {
		return gateway;
	}
	
	public String getConnectionType() {
		return connectionType;
	}
	
	/**
	 * Reads in exactly writeToParcel's order: the dns array, the static flag byte, then the six
	 * strings.
	 */
	protected NetworkResponse(Parcel in) {
		this.dns = in.createStringArray();
		// The boolean travels as a byte, and any non-zero value reads back as true.
		this.hasStaticIP = in.readByte() != 0;
		this.ipAddress = in.readString();
		this.connectionType = in.readString();
		this.subnetMask = in.readString();
		this.networkName = in.readString();
		this.wifiState = in.readString();
		this.gateway = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// writeStringArray also accepts a null array, which createStringArray reads back as null.
		out.writeStringArray(this.dns);
		out.writeByte((byte) (hasStaticIP ? 1 : 0));
		out.writeString(this.ipAddress);
		out.writeString(this.connectionType);
		out.writeString(this.subnetMask);
		out.writeString(this.networkName);
		out.writeString(this.wifiState);
		out.writeString(this.gateway);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Declared with the raw Creator type; createFromParcel still returns a NetworkResponse.
	 */
	public static final Parcelable.Creator CREATOR
	= new Parcelable.Creator() {
public NetworkResponse createFromParcel(Parcel in) {
	return new NetworkResponse(in);
}

public NetworkResponse[] newArray(int size) {
	return new NetworkResponse[size];
}
};

}
