package com.quadanor.api.printing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.a.a.c_2;

public class NetworkResponse implements Parcelable {
	
	@c_2(a="static") public boolean hasStaticIP;
	@c_2(a="ip") public String ipAddress;
	@c_2(a="state") public String connectionType;
	@c_2(a="netmask") public String subnetMask;
	@c_2(a="name") public String networkName;
	@c_2(a="wifi") public String wifiState;
	@c_2(a="gateway") public String gateway;
	@c_2(a="dns") public String[] dns;
	
	@Override
	public String toString() {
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
	
	protected NetworkResponse(Parcel in) {
		this.dns = in.createStringArray();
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
