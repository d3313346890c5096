// Stand-in for the obfuscated protobuf-nano InvalidProtocolBufferNanoException that ai's readers
// throw.
package com.google.android.gms.b;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

public class f extends InvalidProtocolBufferNanoException {
    public f(String message) {
        super(message);
    }
}
