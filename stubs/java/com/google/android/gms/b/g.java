// Stand-in for the obfuscated protobuf-nano MessageNano that ai's messages extend; hands the
// wire work on to com.google.protobuf.nano (protobuf-javanano).
package com.google.android.gms.b;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public abstract class g extends MessageNano {
    /** Cached serialized size; -1 until computed. */
    public int a = -1;

    /** mergeFrom */
    public abstract g a(c_2 input) throws f;

    /** writeTo; writes no fields of its own. */
    public void a(d output) throws d.a_2 {
    }

    /** computeSerializedSize; no fields of its own. */
    protected int c() {
        return 0;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        return a(new c_2(input));
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        a(new d(output));
    }

    @Override
    protected final int computeSerializedSize() {
        return c();
    }

    @Override
    public int getSerializedSize() {
        a = c();
        return a;
    }

    @Override
    public int getCachedSize() {
        if (a < 0) {
            getSerializedSize();
        }
        return a;
    }
}
