// Stand-in for Play services' stats LoggingConstants (not on Maven Central), as WakeLockTracker
// uses them.
package com.google.android.gms.common.stats;

import android.content.ComponentName;

public final class d {
    /** The Play services service that receives logged events. */
    public static final ComponentName a = new ComponentName("com.google.android.gms", "com.google.android.gms.common.stats.GmsCoreStatsService");
    /** LOG_LEVEL_OFF */
    public static final int b = 0;
}
