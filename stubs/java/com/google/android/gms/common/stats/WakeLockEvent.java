// Stand-in for Play services' WakeLockEvent (not on Maven Central): the wake-lock event that
// WakeLockTracker builds and g parcels, with the getters g reads.
package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class WakeLockEvent implements Parcelable {
    public static final Parcelable.Creator CREATOR = new g();

    /** SafeParcel version code. */
    final int a;
    private final long timeMillis;
    private final int eventType;
    private final String wakeLockName;
    private final int lockType;
    private final List<String> packages;
    private final String wakeLockKey;
    private final long elapsedRealtime;
    private final int deviceState;
    private final String secondaryName;
    private final String packageName;
    private final float deviceLevel;
    private final long timeout;
    private final String hostName;

    WakeLockEvent(int versionCode, long timeMillis, int eventType, String wakeLockName, int lockType, List<String> packages, String wakeLockKey, long elapsedRealtime, int deviceState, String secondaryName, String packageName, float deviceLevel, long timeout, String hostName) {
        this.a = versionCode;
        this.timeMillis = timeMillis;
        this.eventType = eventType;
        this.wakeLockName = wakeLockName;
        this.lockType = lockType;
        this.packages = packages;
        this.wakeLockKey = wakeLockKey;
        this.elapsedRealtime = elapsedRealtime;
        this.deviceState = deviceState;
        this.secondaryName = secondaryName;
        this.packageName = packageName;
        this.deviceLevel = deviceLevel;
        this.timeout = timeout;
        this.hostName = hostName;
    }

    public WakeLockEvent(long timeMillis, int eventType, String wakeLockName, int lockType, List<String> packages, String wakeLockKey, long elapsedRealtime, int deviceState, String secondaryName, String packageName, float deviceLevel, long timeout, String hostName) {
        this(2, timeMillis, eventType, wakeLockName, lockType, packages, wakeLockKey, elapsedRealtime, deviceState, secondaryName, packageName, deviceLevel, timeout, hostName);
    }

    public long a() { return timeMillis; }
    public int b() { return eventType; }
    public String c() { return wakeLockName; }
    public String d() { return secondaryName; }
    public String e() { return hostName; }
    public int f() { return lockType; }
    public List<String> g() { return packages; }
    public String h() { return wakeLockKey; }
    public long j() { return elapsedRealtime; }
    public int k() { return deviceState; }
    public String m() { return packageName; }
    public float n() { return deviceLevel; }
    public long o() { return timeout; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        g.a(this, parcel, flags);
    }
}
