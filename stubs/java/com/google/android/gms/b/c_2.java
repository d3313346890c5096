// Stand-in for the obfuscated protobuf-nano CodedInputByteBufferNano that ai reads with; each
// call hands on to com.google.protobuf.nano.CodedInputByteBufferNano.
package com.google.android.gms.b;

import com.google.protobuf.nano.CodedInputByteBufferNano;

import java.io.IOException;

public final class c_2 {
    final CodedInputByteBufferNano in;

    c_2(CodedInputByteBufferNano in) {
        this.in = in;
    }

    static f x(IOException e) {
        if (e instanceof f) {
            return (f) e;
        }
        f wrapped = new f(e.getMessage());
        wrapped.initCause(e);
        return wrapped;
    }

    /** readTag; 0 at the end */
    public int a() throws f {
        try { return in.readTag(); } catch (IOException e) { throw x(e); }
    }

    /** readMessage */
    public void a(g msg) throws f {
        try { in.readMessage(msg); } catch (IOException e) { throw x(e); }
    }

    /** readDouble */
    public double c() throws f {
        try { return in.readDouble(); } catch (IOException e) { throw x(e); }
    }

    /** readFloat */
    public float d() throws f {
        try { return in.readFloat(); } catch (IOException e) { throw x(e); }
    }

    /** readUInt64 */
    public long e() throws f {
        try { return in.readUInt64(); } catch (IOException e) { throw x(e); }
    }

    /** readInt64 */
    public long f() throws f {
        try { return in.readInt64(); } catch (IOException e) { throw x(e); }
    }

    /** readInt32 */
    public int g() throws f {
        try { return in.readInt32(); } catch (IOException e) { throw x(e); }
    }

    /** readBool */
    public boolean h() throws f {
        try { return in.readBool(); } catch (IOException e) { throw x(e); }
    }

    /** readString */
    public String i() throws f {
        try { return in.readString(); } catch (IOException e) { throw x(e); }
    }

    /** readRawVarint32 */
    public int j() throws f {
        try { return in.readRawVarint32(); } catch (IOException e) { throw x(e); }
    }

    /** pushLimit; returns the old limit */
    public int c(int byteLimit) throws f {
        try { return in.pushLimit(byteLimit); } catch (IOException e) { throw x(e); }
    }

    /** popLimit */
    public void d(int oldLimit) {
        in.popLimit(oldLimit);
    }

    /** getBytesUntilLimit */
    public int n() {
        return in.getBytesUntilLimit();
    }

    /** getPosition */
    public int p() {
        return in.getPosition();
    }

    /** rewindToPosition */
    public void e(int position) {
        in.rewindToPosition(position);
    }
}
