// Stand-in for Play services' ClientLibraryUtils (not on Maven Central), as WakeLockTracker uses it.
package com.google.android.gms.common.a;

public final class b_2 {
    /** isPackageSide: false outside Play services itself. */
    public static boolean a() {
        return false;
    }
}
