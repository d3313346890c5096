// Stand-in for the obfuscated protobuf-nano CodedOutputByteBufferNano that ai writes with; each
// call hands on to com.google.protobuf.nano.CodedOutputByteBufferNano.
package com.google.android.gms.b;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

public final class d {
    /** OutOfSpaceException: any write failure. */
    public static class a_2 extends IOException {
        a_2(IOException cause) {
            super(cause.getMessage(), cause);
        }
    }

    private final CodedOutputByteBufferNano out;

    d(CodedOutputByteBufferNano out) {
        this.out = out;
    }

    private static a_2 x(IOException e) {
        return e instanceof a_2 ? (a_2) e : new a_2(e);
    }

    /** writeMessage */
    public void a(int field, g value) throws a_2 {
        try { out.writeMessage(field, value); } catch (IOException e) { throw x(e); }
    }

    /** writeInt32 */
    public void a(int field, int value) throws a_2 {
        try { out.writeInt32(field, value); } catch (IOException e) { throw x(e); }
    }

    /** writeInt64 */
    public void b(int field, long value) throws a_2 {
        try { out.writeInt64(field, value); } catch (IOException e) { throw x(e); }
    }

    /** writeUInt64 */
    public void a(int field, long value) throws a_2 {
        try { out.writeUInt64(field, value); } catch (IOException e) { throw x(e); }
    }

    /** writeString */
    public void a(int field, String value) throws a_2 {
        try { out.writeString(field, value); } catch (IOException e) { throw x(e); }
    }

    /** writeBool */
    public void a(int field, boolean value) throws a_2 {
        try { out.writeBool(field, value); } catch (IOException e) { throw x(e); }
    }

    /** writeFloat */
    public void a(int field, float value) throws a_2 {
        try { out.writeFloat(field, value); } catch (IOException e) { throw x(e); }
    }

    /** writeDouble */
    public void a(int field, double value) throws a_2 {
        try { out.writeDouble(field, value); } catch (IOException e) { throw x(e); }
    }

    /** computeMessageSize */
    public static int b(int field, g value) {
        return CodedOutputByteBufferNano.computeMessageSize(field, value);
    }

    /** computeInt32Size */
    public static int b(int field, int value) {
        return CodedOutputByteBufferNano.computeInt32Size(field, value);
    }

    /** computeInt64Size */
    public static int c(int field, long value) {
        return CodedOutputByteBufferNano.computeInt64Size(field, value);
    }

    /** computeStringSize */
    public static int b(int field, String value) {
        return CodedOutputByteBufferNano.computeStringSize(field, value);
    }

    /** computeBoolSize */
    public static int b(int field, boolean value) {
        return CodedOutputByteBufferNano.computeBoolSize(field, value);
    }

    /** computeFloatSize */
    public static int b(int field, float value) {
        return CodedOutputByteBufferNano.computeFloatSize(field, value);
    }

    /** computeDoubleSize */
    public static int b(int field, double value) {
        return CodedOutputByteBufferNano.computeDoubleSize(field, value);
    }

    /** computeUInt64SizeNoTag */
    public static int c(long value) {
        return CodedOutputByteBufferNano.computeUInt64SizeNoTag(value);
    }
}
