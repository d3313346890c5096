// Stand-in for the obfuscated protobuf-nano InternalNano that ai's equals/hashCode and lazy
// arrays use; hands on to com.google.protobuf.nano.InternalNano.
package com.google.android.gms.b;

import com.google.protobuf.nano.InternalNano;

public final class e {
    /** LAZY_INIT_LOCK */
    public static final Object c = InternalNano.LAZY_INIT_LOCK;

    public static boolean a(Object[] x, Object[] y) {
        return InternalNano.equals(x, y);
    }

    public static boolean a(long[] x, long[] y) {
        return InternalNano.equals(x, y);
    }

    public static int a(Object[] x) {
        return InternalNano.hashCode(x);
    }

    public static int a(long[] x) {
        return InternalNano.hashCode(x);
    }
}
