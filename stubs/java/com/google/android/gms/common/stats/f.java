// Stand-in for Play services' stats helper (not on Maven Central) that WakeLockTracker uses to
// drop Play services' own package name from an event.
package com.google.android.gms.common.stats;

import java.util.List;

public final class f {
    private static final String GMS = "com.google.android.gms";

    /** null when the list is just Play services' package, else the list. */
    public static List<String> a(List<String> packages) {
        return packages != null && packages.size() == 1 && GMS.equals(packages.get(0)) ? null : packages;
    }

    /** null for Play services' package, else the name. */
    public static String a(String packageName) {
        return GMS.equals(packageName) ? null : packageName;
    }
}
