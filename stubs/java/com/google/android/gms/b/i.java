// Stand-in for the obfuscated protobuf-nano WireFormatNano that ai's readers use; hands on to
// com.google.protobuf.nano.WireFormatNano.
package com.google.android.gms.b;

import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class i {
    /** EMPTY_LONG_ARRAY */
    public static final long[] b = WireFormatNano.EMPTY_LONG_ARRAY;

    /** parseUnknownField: skips the field; false on an end-group tag. */
    public static boolean a(c_2 input, int tag) throws f {
        try { return WireFormatNano.parseUnknownField(input.in, tag); } catch (IOException e) { throw c_2.x(e); }
    }

    /** getRepeatedFieldArrayLength: the run of consecutive tags from the current one. */
    public static int b(c_2 input, int tag) throws f {
        try { return WireFormatNano.getRepeatedFieldArrayLength(input.in, tag); } catch (IOException e) { throw c_2.x(e); }
    }
}
