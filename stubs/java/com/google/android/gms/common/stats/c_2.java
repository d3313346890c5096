// Stand-in for Play services' stats Gservices flags (not on Maven Central): the wake-lock log
// level that WakeLockTracker reads. Gservices is only readable inside Play services, so the
// flag gives its default.
package com.google.android.gms.common.stats;

public final class c_2 {
    public static final class b_2 {
        /** gms:common:stats:wakeLocks:level */
        public static final Flag a = new Flag(d.b);
    }

    public static final class Flag {
        private final Integer value;

        Flag(Integer value) {
            this.value = value;
        }

        public Integer a() {
            return value;
        }
    }
}
