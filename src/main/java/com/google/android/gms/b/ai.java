/*
 * Defines protocol buffer nano message classes that form one tree. They are nested in interface
 * ai, so each is implicitly public and static. d holds a list of e, and e holds lists of b_2, g
 * and a_2. b_2 holds a list of c_2, and a_2 holds two optional f messages made of uint64 lists.
 * Parsing enters through mergeFrom, which hands off to each class's b method, and nested entries
 * are filled by readMessage, which calls back into the child's mergeFrom. Each class resets itself
 * in its constructor, and writeTo and computeSerializedSize use the same presence checks, so the
 * two must change together.
 */
package com.google.android.gms.b;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Serves only as a namespace. It declares no methods, and each nested class is implicitly public
 * static, so callers refer to them as ai.d, ai.e and so on.
 */
public interface ai {
    /**
     * Outer wrapper holding a repeated list of e as field 1 with wire type 2, which gives tag 10.
     * Its b array is non-null after construction because e() installs a shared empty array. A
     * caller can still assign null, and writeTo and computeSerializedSize test for that before
     * looping.
     */
    final class d extends MessageNano {
        /**
         * Entries in the order they were read. A null element is skipped by both writeTo and
         * computeSerializedSize, so it is dropped on a round trip.
         */
        public e[] b;

        public d() {
            // Runs the reset so a fresh d starts with an empty, non-null list and a stale cached
            // size.
            e();
        }

        @Override
        public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
            // Delegates to the typed parser, so callers going through the MessageNano API get the
            // same merge behaviour as calling b directly. The returned object is this instance.
            return b(input);
        }

        /**
         * Merges fields from input into this object until tag 0 or until parseUnknownField declines a tag.
         * Repeated entries are appended to what is already present, so calling this twice
         * concatenates the lists.
         */
        public d b(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // readTag returns 0 at the end of the input and also at the end of a length limit
                // set by readMessage. That is how a nested message stops inside its parent's bytes
                // instead of reading on into the parent's later fields.
                int t = input.readTag();
                if (t == 0) {
                    return this;
                }
                if (t != 10) {
                    if (!WireFormatNano.parseUnknownField(input, t)) {
                        return this;
                    }
                } else {
                    // getRepeatedFieldArrayLength counts the back-to-back entries carrying tag 10,
                    // starting with the one whose tag was just read, then rewinds, so the array is
                    // grown once per run rather than once per entry. For example, with 2 entries
                    // already held and a run of 3, newArray gets length 5.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    // Existing entries are kept and the new run is appended after them. Parsing
                    // into a d that already has entries therefore adds to the list and does not
                    // replace it.
                    int currentSize = this.b == null ? 0 : this.b.length;
                    e[] newArray = new e[(currentSize + arrayLength)];
                    if (currentSize != 0) {
                        System.arraycopy(this.b, 0, newArray, 0, currentSize);
                    }
                    // Each entry except the last is followed by readTag, which consumes the next
                    // tag 10 of the same run. Continuing the example, indices 2 and 3 are read
                    // inside this loop and index 4 just below it.
                    while (currentSize < newArray.length - 1) {
                        newArray[currentSize] = new e();
                        input.readMessage(newArray[currentSize]);
                        input.readTag();
                        currentSize++;
                    }
                    // The last entry of the run is read without a following readTag. The outer
                    // loop's readTag then sees whatever field comes after the run. Reading a tag
                    // here too would swallow that tag.
                    newArray[currentSize] = new e();
                    input.readMessage(newArray[currentSize]);
                    // The new array replaces b only after the whole run is read. If readMessage
                    // throws partway, b still holds its earlier contents.
                    this.b = newArray;
                }
            }
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Each non-null entry is written as its own field-1 record with a length prefix.
            // Message lists have no packed form.
            if (this.b != null && this.b.length > 0) {
                for (int i = 0; i < this.b.length; i++) {
                    e element = this.b[i];
                    if (element != null) {
                        output.writeMessage(1, element);
                    }
                }
            }
            // Called after the known fields. Unknown fields skipped during parsing were never
            // stored, so there is nothing of them to write back.
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Starts from the base size, then adds for each non-null entry the tag, length prefix
            // and body bytes that computeMessageSize reports. Skipping nulls here as writeTo does
            // keeps the length prefix that a parent writes equal to the bytes actually produced.
            int size = super.computeSerializedSize();
            if (this.b != null && this.b.length > 0) {
                for (int i = 0; i < this.b.length; i++) {
                    e element = this.b[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                    }
                }
            }
            return size;
        }

        public d e() {
            // Resets to the shared zero-length e array rather than null, so code reading b right
            // after construction can take its length without a null check.
            this.b = e.e();
            // A cachedSize of -1 marks any earlier size as stale, so the next size request
            // recomputes it from the current fields.
            this.cachedSize = -1;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof d)) {
                return false;
            }
            d other = (d) o;
            // Equality depends on the list alone. InternalNano.equals walks both arrays and
            // compares entries with e.equals, so two separately parsed d objects with the same
            // content are equal.
            if (InternalNano.equals(this.b, other.b)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Seeds with the class-name hash plus 527, which is 17 times 31, multiplies by 31 and
            // adds the list hash. Equal d objects have equal lists and so get the same value.
            return ((getClass().getName().hashCode() + 527) * 31) + InternalNano.hashCode(this.b);
        }
    }

    /**
     * Large flat record of nullable boxed scalars and strings, plus three repeated message lists:
     * c, d_3 and B. A null scalar means the field is absent. It is not written, adds nothing to
     * the size, and in equals it differs from a present zero or empty string.
     */
    final class e extends MessageNano {
        /**
         * Shared zero-length array returned by e() and used by d as its empty list. It is volatile
         * and built under InternalNano.LAZY_INIT_LOCK with a double check, so it is created once
         * and seen fully formed by any thread.
         */
        private static volatile e[] H;
        public Integer b;
        public b_2[] c;
        public g[] d_3;
        public Long e_3;
        public Long f;
        public Long g_3;
        public Long i_3;
        public String j;
        public String k;
        public String l;
        public String m;
        public Integer n;
        public String o;
        public String p;
        public String q;
        public Long r;
        public Long s;
        public String t;
        public Boolean u;
        public String v;
        public Long w;
        public Integer x;
        public String y;
        public String z;
        public Long h;
        public Boolean A;
        public a_2[] B;
        public String C;
        public Integer D;
        public Integer E;
        public Integer F;
        public String G;

        /**
         * Returns the same empty array on every call after the first. With length zero nothing can
         * be stored in it, so sharing it among instances cannot carry entries from one to another.
         */
        public static e[] e() {
            if (H == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    // The second null check inside the lock stops two threads that both saw null
                    // outside it from each creating an array.
                    if (H == null) {
                        H = new e[0];
                    }
                }
            }
            return H;
        }

        public e() {
            // Clears every field through f(). Scalars end up null and the three lists end up as
            // their classes' shared empty arrays.
            f();
        }

        @Override
        public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
            return b(input);
        }

        /**
         * Reads tags until 0, or until an unlisted tag is declined by parseUnknownField. Each case
         * label is the field number times 8 plus the wire type: 8 is field 1 as a varint, 18 is
         * field 2 length-delimited, and 274 is field 34 length-delimited. Scalar and string cases
         * overwrite, so a repeated scalar keeps its last value; list cases append.
         */
        public e b(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int t = input.readTag();
                switch (t) {
                    case 0:
                        return this;
                    case 8:
                        this.b = Integer.valueOf(input.readInt32());
                        break;
                    // Field 2 list of b_2, using the same run-counting scheme as d.b. The array is
                    // sized once per run, readTag runs between entries, and the last entry is read
                    // without one so the switch sees the next field's tag.
                    case 18:
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                        int currentSize = this.c == null ? 0 : this.c.length;
                        b_2[] newArray = new b_2[(currentSize + arrayLength)];
                        if (currentSize != 0) {
                            System.arraycopy(this.c, 0, newArray, 0, currentSize);
                        }
                        while (currentSize < newArray.length - 1) {
                            newArray[currentSize] = new b_2();
                            input.readMessage(newArray[currentSize]);
                            input.readTag();
                            currentSize++;
                        }
                        newArray[currentSize] = new b_2();
                        input.readMessage(newArray[currentSize]);
                        this.c = newArray;
                        break;
                    case 26:
                        // Field 3 list of g, with its own set of counter names. Locals declared in
                        // one switch arm are in scope across the whole switch block, so reusing
                        // the names from the case above would not compile.
                        int arrayLength2 = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                        int currentSize2 = this.d_3 == null ? 0 : this.d_3.length;
                        g[] newArray2 = new g[(currentSize2 + arrayLength2)];
                        if (currentSize2 != 0) {
                            System.arraycopy(this.d_3, 0, newArray2, 0, currentSize2);
                        }
                        while (currentSize2 < newArray2.length - 1) {
                            newArray2[currentSize2] = new g();
                            input.readMessage(newArray2[currentSize2]);
                            input.readTag();
                            currentSize2++;
                        }
                        newArray2[currentSize2] = new g();
                        input.readMessage(newArray2[currentSize2]);
                        this.d_3 = newArray2;
                        break;
                    // Tags 32, 40, 48 and 56 are fields 4 to 7 as varints, read as signed 64-bit
                    // values. A negative value occupies ten bytes on the wire.
                    case 32:
                        this.e_3 = Long.valueOf(input.readInt64());
                        break;
                    case 40:
                        this.f = Long.valueOf(input.readInt64());
                        break;
                    case 48:
                        this.g_3 = Long.valueOf(input.readInt64());
                        break;
                    case 56:
                        this.i_3 = Long.valueOf(input.readInt64());
                        break;
                    case 66:
                        this.j = input.readString();
                        break;
                    case 74:
                        this.k = input.readString();
                        break;
                    case 82:
                        this.l = input.readString();
                        break;
                    case 90:
                        this.m = input.readString();
                        break;
                    // Field 12 is an int32 varint. The strings for fields 13 and 14 follow under
                    // tags 106 and 114.
                    case 96:
                        this.n = Integer.valueOf(input.readInt32());
                        break;
                    case 106:
                        this.o = input.readString();
                        break;
                    case 114:
                        this.p = input.readString();
                        break;
                    // Tag 130 is field 16. Field 15 has no case, so any field-15 data reaches the
                    // default arm and is skipped. From field 16 on, every tag needs two varint
                    // bytes.
                    case 130:
                        this.q = input.readString();
                        break;
                    case 136:
                        this.r = Long.valueOf(input.readInt64());
                        break;
                    case 144:
                        this.s = Long.valueOf(input.readInt64());
                        break;
                    case 154:
                        this.t = input.readString();
                        break;
                    case 160:
                        // Field 20 is a bool, and readBool treats any non-zero varint as true.
                        this.u = Boolean.valueOf(input.readBool());
                        break;
                    case 170:
                        this.v = input.readString();
                        break;
                    case 176:
                        this.w = Long.valueOf(input.readInt64());
                        break;
                    case 184:
                        this.x = Integer.valueOf(input.readInt32());
                        break;
                    case 194:
                        this.y = input.readString();
                        break;
                    case 202:
                        this.z = input.readString();
                        break;
                    case 208:
                        // Field 26 fills h. Field 27 has no case, so its data, if present, goes
                        // through the default arm and is not kept.
                        this.h = Long.valueOf(input.readInt64());
                        break;
                    case 224:
                        this.A = Boolean.valueOf(input.readBool());
                        break;
                    case 234:
                        // Field 29 list of a_2, with a third set of run counters.
                        // getRepeatedFieldArrayLength compares against the full two-byte tag value
                        // 234, so only back-to-back field-29 entries join one run.
                        int arrayLength3 = WireFormatNano.getRepeatedFieldArrayLength(input, 234);
                        int currentSize3 = this.B == null ? 0 : this.B.length;
                        a_2[] newArray3 = new a_2[(currentSize3 + arrayLength3)];
                        if (currentSize3 != 0) {
                            System.arraycopy(this.B, 0, newArray3, 0, currentSize3);
                        }
                        while (currentSize3 < newArray3.length - 1) {
                            newArray3[currentSize3] = new a_2();
                            input.readMessage(newArray3[currentSize3]);
                            input.readTag();
                            currentSize3++;
                        }
                        newArray3[currentSize3] = new a_2();
                        input.readMessage(newArray3[currentSize3]);
                        this.B = newArray3;
                        break;
                    case 242:
                        this.C = input.readString();
                        break;
                    case 248:
                        // Tags 248, 256 and 264 are fields 31 to 33 as int32 varints. Field 30,
                        // under tag 242 just above, is a string.
                        this.D = Integer.valueOf(input.readInt32());
                        break;
                    case 256:
                        this.E = Integer.valueOf(input.readInt32());
                        break;
                    case 264:
                        this.F = Integer.valueOf(input.readInt32());
                        break;
                    case 274:
                        // Field 34 is the highest field number this class reads or writes.
                        this.G = input.readString();
                        break;
                    // Tags not listed above are passed to parseUnknownField. A true result means the field was
                    // skipped and parsing goes on. A false result ends this message with the
                    // fields read so far.
                    default:
                        if (WireFormatNano.parseUnknownField(input, t)) {
                            break;
                        } else {
                            return this;
                        }
                }
            }
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Fields are written in ascending number order, and each absent field is skipped, so
            // fields 15 and 27 never appear. computeSerializedSize must count exactly the same set
            // for a parent's length prefix to be right.
            if (this.b != null) {
                output.writeInt32(1, this.b.intValue());
            }
            if (this.c != null && this.c.length > 0) {
                // Each non-null b_2 becomes its own field-2 record. A null element in c is dropped
                // here and in computeSerializedSize alike.
                for (int i = 0; i < this.c.length; i++) {
                    b_2 element = this.c[i];
                    if (element != null) {
                        output.writeMessage(2, element);
                    }
                }
            }
            if (this.d_3 != null && this.d_3.length > 0) {
                for (int i2 = 0; i2 < this.d_3.length; i2++) {
                    g element2 = this.d_3[i2];
                    if (element2 != null) {
                        output.writeMessage(3, element2);
                    }
                }
            }
            if (this.e_3 != null) {
                // writeInt64 is used for the long fields and writeInt32, writeString and writeBool for the
                // others. Each one must pair with the size function computeSerializedSize() uses for the same
                // field below.
                output.writeInt64(4, this.e_3.longValue());
            }
            if (this.f != null) {
                output.writeInt64(5, this.f.longValue());
            }
            if (this.g_3 != null) {
                output.writeInt64(6, this.g_3.longValue());
            }
            if (this.i_3 != null) {
                output.writeInt64(7, this.i_3.longValue());
            }
            if (this.j != null) {
                // Strings are written as a length prefix followed by UTF-8 bytes. A present empty
                // string still writes its tag and a zero length, so it comes back non-null after a
                // round trip.
                output.writeString(8, this.j);
            }
            if (this.k != null) {
                output.writeString(9, this.k);
            }
            if (this.l != null) {
                output.writeString(10, this.l);
            }
            if (this.m != null) {
                output.writeString(11, this.m);
            }
            if (this.n != null) {
                output.writeInt32(12, this.n.intValue());
            }
            if (this.o != null) {
                output.writeString(13, this.o);
            }
            if (this.p != null) {
                output.writeString(14, this.p);
            }
            if (this.q != null) {
                output.writeString(16, this.q);
            }
            if (this.r != null) {
                output.writeInt64(17, this.r.longValue());
            }
            if (this.s != null) {
                output.writeInt64(18, this.s.longValue());
            }
            if (this.t != null) {
                output.writeString(19, this.t);
            }
            if (this.u != null) {
                // u and A are written whenever they are non-null, so Boolean.FALSE is still sent
                // as an explicit false and read back as a present value.
                output.writeBool(20, this.u.booleanValue());
            }
            if (this.v != null) {
                output.writeString(21, this.v);
            }
            if (this.w != null) {
                output.writeInt64(22, this.w.longValue());
            }
            if (this.x != null) {
                output.writeInt32(23, this.x.intValue());
            }
            if (this.y != null) {
                output.writeString(24, this.y);
            }
            if (this.z != null) {
                output.writeString(25, this.z);
            }
            if (this.h != null) {
                // h is written as field 26 here, in number order. f(), equals and hashCode handle
                // it right after g_3 instead.
                output.writeInt64(26, this.h.longValue());
            }
            if (this.A != null) {
                output.writeBool(28, this.A.booleanValue());
            }
            if (this.B != null && this.B.length > 0) {
                // Field 29 list of a_2, written entry by entry like c and d_3. Each entry carries
                // a two-byte tag because 29 is above 15.
                for (int i3 = 0; i3 < this.B.length; i3++) {
                    a_2 element3 = this.B[i3];
                    if (element3 != null) {
                        output.writeMessage(29, element3);
                    }
                }
            }
            if (this.C != null) {
                output.writeString(30, this.C);
            }
            if (this.D != null) {
                output.writeInt32(31, this.D.intValue());
            }
            if (this.E != null) {
                output.writeInt32(32, this.E.intValue());
            }
            if (this.F != null) {
                output.writeInt32(33, this.F.intValue());
            }
            if (this.G != null) {
                output.writeString(34, this.G);
            }
            // Called last, after all 32 known fields. Unknown fields skipped while parsing are not
            // stored, so none are re-emitted.
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // The sum mirrors writeTo check by check. For example, with only b set to 5 the total
            // is 2: one tag byte for field 1 plus one varint byte for 5.
            int size = super.computeSerializedSize();
            if (this.b != null) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, this.b.intValue());
            }
            if (this.c != null && this.c.length > 0) {
                for (int i = 0; i < this.c.length; i++) {
                    b_2 element = this.c[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                    }
                }
            }
            if (this.d_3 != null && this.d_3.length > 0) {
                for (int i2 = 0; i2 < this.d_3.length; i2++) {
                    g element2 = this.d_3[i2];
                    if (element2 != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(3, element2);
                    }
                }
            }
            if (this.e_3 != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(4, this.e_3.longValue());
            }
            if (this.f != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(5, this.f.longValue());
            }
            if (this.g_3 != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(6, this.g_3.longValue());
            }
            if (this.i_3 != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(7, this.i_3.longValue());
            }
            if (this.j != null) {
                size += CodedOutputByteBufferNano.computeStringSize(8, this.j);
            }
            if (this.k != null) {
                size += CodedOutputByteBufferNano.computeStringSize(9, this.k);
            }
            if (this.l != null) {
                size += CodedOutputByteBufferNano.computeStringSize(10, this.l);
            }
            if (this.m != null) {
                size += CodedOutputByteBufferNano.computeStringSize(11, this.m);
            }
            if (this.n != null) {
                size += CodedOutputByteBufferNano.computeInt32Size(12, this.n.intValue());
            }
            if (this.o != null) {
                size += CodedOutputByteBufferNano.computeStringSize(13, this.o);
            }
            if (this.p != null) {
                size += CodedOutputByteBufferNano.computeStringSize(14, this.p);
            }
            if (this.q != null) {
                // Fields numbered 16 and up cost two tag bytes. For example, q = "ab" adds 2 tag
                // bytes, 1 length byte and 2 data bytes, 5 in all.
                size += CodedOutputByteBufferNano.computeStringSize(16, this.q);
            }
            if (this.r != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(17, this.r.longValue());
            }
            if (this.s != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(18, this.s.longValue());
            }
            if (this.t != null) {
                size += CodedOutputByteBufferNano.computeStringSize(19, this.t);
            }
            if (this.u != null) {
                size += CodedOutputByteBufferNano.computeBoolSize(20, this.u.booleanValue());
            }
            if (this.v != null) {
                size += CodedOutputByteBufferNano.computeStringSize(21, this.v);
            }
            if (this.w != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(22, this.w.longValue());
            }
            if (this.x != null) {
                size += CodedOutputByteBufferNano.computeInt32Size(23, this.x.intValue());
            }
            if (this.y != null) {
                size += CodedOutputByteBufferNano.computeStringSize(24, this.y);
            }
            if (this.z != null) {
                size += CodedOutputByteBufferNano.computeStringSize(25, this.z);
            }
            if (this.h != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(26, this.h.longValue());
            }
            if (this.A != null) {
                size += CodedOutputByteBufferNano.computeBoolSize(28, this.A.booleanValue());
            }
            if (this.B != null && this.B.length > 0) {
                for (int i3 = 0; i3 < this.B.length; i3++) {
                    a_2 element3 = this.B[i3];
                    if (element3 != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(29, element3);
                    }
                }
            }
            if (this.C != null) {
                size += CodedOutputByteBufferNano.computeStringSize(30, this.C);
            }
            if (this.D != null) {
                size += CodedOutputByteBufferNano.computeInt32Size(31, this.D.intValue());
            }
            if (this.E != null) {
                size += CodedOutputByteBufferNano.computeInt32Size(32, this.E.intValue());
            }
            if (this.F != null) {
                size += CodedOutputByteBufferNano.computeInt32Size(33, this.F.intValue());
            }
            if (this.G != null) {
                // The last present field returns directly. The result is the same as falling
                // through to the final return with size already increased.
                return size + CodedOutputByteBufferNano.computeStringSize(34, this.G);
            }
            return size;
        }

        /**
         * Reset used by the constructor. Scalars and strings become null, and lists become their
         * classes' shared empty arrays. Lists are not set to null here, but writeTo and
         * computeSerializedSize still test for null because a caller can assign it directly.
         */
        public e f() {
            this.b = null;
            this.c = b_2.e();
            this.d_3 = g.e();
            this.e_3 = null;
            this.f = null;
            this.g_3 = null;
            this.h = null;
            this.i_3 = null;
            this.j = null;
            this.k = null;
            this.l = null;
            this.m = null;
            this.n = null;
            this.o = null;
            this.p = null;
            this.q = null;
            this.r = null;
            this.s = null;
            this.t = null;
            this.u = null;
            this.v = null;
            this.w = null;
            this.x = null;
            this.y = null;
            this.z = null;
            this.A = null;
            this.B = a_2.e();
            this.C = null;
            this.D = null;
            this.E = null;
            this.F = null;
            this.G = null;
            this.cachedSize = -1;
            return this;
        }

        /**
         * Boxed scalars and strings are compared with equals, with null equal only to null. Arrays
         * are compared element by element through InternalNano.equals.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof e)) {
                return false;
            }
            // Fields are checked in the same order hashCode folds them, and the first mismatch
            // returns false without looking at the rest.
            e other = (e) o;
            if (this.b == null) {
                if (other.b != null) {
                    return false;
                }
            } else if (!this.b.equals(other.b)) {
                return false;
            }
            // The list fields c, d_3 and B go through InternalNano.equals, which compares entries
            // with their own equals. Nested b_2, g and a_2 are therefore compared by content and
            // not by identity.
            if (!InternalNano.equals(this.c, other.c)) {
                return false;
            }
            if (!InternalNano.equals(this.d_3, other.d_3)) {
                return false;
            }
            if (this.e_3 == null) {
                if (other.e_3 != null) {
                    return false;
                }
            } else if (!this.e_3.equals(other.e_3)) {
                return false;
            }
            if (this.f == null) {
                if (other.f != null) {
                    return false;
                }
            } else if (!this.f.equals(other.f)) {
                return false;
            }
            if (this.g_3 == null) {
                if (other.g_3 != null) {
                    return false;
                }
            } else if (!this.g_3.equals(other.g_3)) {
                return false;
            }
            // h is checked here, after g_3, matching its position in f() and hashCode rather than
            // its field number.
            if (this.h == null) {
                if (other.h != null) {
                    return false;
                }
            } else if (!this.h.equals(other.h)) {
                return false;
            }
            if (this.i_3 == null) {
                if (other.i_3 != null) {
                    return false;
                }
            } else if (!this.i_3.equals(other.i_3)) {
                return false;
            }
            if (this.j == null) {
                if (other.j != null) {
                    return false;
                }
            } else if (!this.j.equals(other.j)) {
                return false;
            }
            if (this.k == null) {
                if (other.k != null) {
                    return false;
                }
            } else if (!this.k.equals(other.k)) {
                return false;
            }
            if (this.l == null) {
                if (other.l != null) {
                    return false;
                }
            } else if (!this.l.equals(other.l)) {
                return false;
            }
            if (this.m == null) {
                if (other.m != null) {
                    return false;
                }
            } else if (!this.m.equals(other.m)) {
                return false;
            }
            if (this.n == null) {
                if (other.n != null) {
                    return false;
                }
            } else if (!this.n.equals(other.n)) {
                return false;
            }
            if (this.o == null) {
                if (other.o != null) {
                    return false;
                }
            } else if (!this.o.equals(other.o)) {
                return false;
            }
            if (this.p == null) {
                if (other.p != null) {
                    return false;
                }
            } else if (!this.p.equals(other.p)) {
                return false;
            }
            if (this.q == null) {
                if (other.q != null) {
                    return false;
                }
            } else if (!this.q.equals(other.q)) {
                return false;
            }
            if (this.r == null) {
                if (other.r != null) {
                    return false;
                }
            } else if (!this.r.equals(other.r)) {
                return false;
            }
            if (this.s == null) {
                if (other.s != null) {
                    return false;
                }
            } else if (!this.s.equals(other.s)) {
                return false;
            }
            if (this.t == null) {
                if (other.t != null) {
                    return false;
                }
            } else if (!this.t.equals(other.t)) {
                return false;
            }
            if (this.u == null) {
                if (other.u != null) {
                    return false;
                }
            } else if (!this.u.equals(other.u)) {
                return false;
            }
            if (this.v == null) {
                if (other.v != null) {
                    return false;
                }
            } else if (!this.v.equals(other.v)) {
                return false;
            }
            if (this.w == null) {
                if (other.w != null) {
                    return false;
                }
            } else if (!this.w.equals(other.w)) {
                return false;
            }
            if (this.x == null) {
                if (other.x != null) {
                    return false;
                }
            } else if (!this.x.equals(other.x)) {
                return false;
            }
            if (this.y == null) {
                if (other.y != null) {
                    return false;
                }
            } else if (!this.y.equals(other.y)) {
                return false;
            }
            if (this.z == null) {
                if (other.z != null) {
                    return false;
                }
            } else if (!this.z.equals(other.z)) {
                return false;
            }
            if (this.A == null) {
                if (other.A != null) {
                    return false;
                }
            } else if (!this.A.equals(other.A)) {
                return false;
            }
            if (!InternalNano.equals(this.B, other.B)) {
                return false;
            }
            if (this.C == null) {
                if (other.C != null) {
                    return false;
                }
            } else if (!this.C.equals(other.C)) {
                return false;
            }
            if (this.D == null) {
                if (other.D != null) {
                    return false;
                }
            } else if (!this.D.equals(other.D)) {
                return false;
            }
            if (this.E == null) {
                if (other.E != null) {
                    return false;
                }
            } else if (!this.E.equals(other.E)) {
                return false;
            }
            if (this.F == null) {
                if (other.F != null) {
                    return false;
                }
            } else if (!this.F.equals(other.F)) {
                return false;
            }
            if (this.G == null) {
                if (other.G != null) {
                    return false;
                }
            } else if (!this.G.equals(other.G)) {
                return false;
            }
            // Reached only when all 32 instance fields have matched.
            return true;
        }

        @Override
        public int hashCode() {
            // Folds the fields in the same order as equals. Each step adds one field's hash, 0
            // when it is null, and multiplies by 31. Integer overflow just wraps, which Java int
            // arithmetic allows without error.
            int result = (getClass().getName().hashCode() + 527) * 31;
            result = (result + (this.b == null ? 0 : this.b.hashCode())) * 31;
            result = (result + InternalNano.hashCode(this.c)) * 31;
            result = (result + InternalNano.hashCode(this.d_3)) * 31;
            result = (result + (this.e_3 == null ? 0 : this.e_3.hashCode())) * 31;
            result = (result + (this.f == null ? 0 : this.f.hashCode())) * 31;
            result = (result + (this.g_3 == null ? 0 : this.g_3.hashCode())) * 31;
            result = (result + (this.h == null ? 0 : this.h.hashCode())) * 31;
            result = (result + (this.i_3 == null ? 0 : this.i_3.hashCode())) * 31;
            result = (result + (this.j == null ? 0 : this.j.hashCode())) * 31;
            result = (result + (this.k == null ? 0 : this.k.hashCode())) * 31;
            result = (result + (this.l == null ? 0 : this.l.hashCode())) * 31;
            result = (result + (this.m == null ? 0 : this.m.hashCode())) * 31;
            result = (result + (this.n == null ? 0 : this.n.hashCode())) * 31;
            result = (result + (this.o == null ? 0 : this.o.hashCode())) * 31;
            result = (result + (this.p == null ? 0 : this.p.hashCode())) * 31;
            result = (result + (this.q == null ? 0 : this.q.hashCode())) * 31;
            result = (result + (this.r == null ? 0 : this.r.hashCode())) * 31;
            result = (result + (this.s == null ? 0 : this.s.hashCode())) * 31;
            result = (result + (this.t == null ? 0 : this.t.hashCode())) * 31;
            result = (result + (this.u == null ? 0 : this.u.hashCode())) * 31;
            result = (result + (this.v == null ? 0 : this.v.hashCode())) * 31;
            result = (result + (this.w == null ? 0 : this.w.hashCode())) * 31;
            result = (result + (this.x == null ? 0 : this.x.hashCode())) * 31;
            result = (result + (this.y == null ? 0 : this.y.hashCode())) * 31;
            result = (result + (this.z == null ? 0 : this.z.hashCode())) * 31;
            result = (result + (this.A == null ? 0 : this.A.hashCode())) * 31;
            result = (result + InternalNano.hashCode(this.B)) * 31;
            result = (result + (this.C == null ? 0 : this.C.hashCode())) * 31;
            result = (result + (this.D == null ? 0 : this.D.hashCode())) * 31;
            result = (result + (this.E == null ? 0 : this.E.hashCode())) * 31;
            result = (result + (this.F == null ? 0 : this.F.hashCode())) * 31;
            // The last field is added without a final multiply, the same shape the smaller classes
            // use.
            return result + (this.G == null ? 0 : this.G.hashCode());
        }
    }

    /**
     * Record with a repeated c_2 list as field 1, then a string, two longs and an int as fields 2
     * to 5. e keeps a list of these as its field 2, parsed under tag 18.
     */
    final class b_2 extends MessageNano {
        private static volatile b_2[] g;
        public c_2[] b;
        public String c;
        public Long d_3;
        public Long e_3;
        public Integer f;

        /**
         * Same lazily created shared empty array as e.e(), here for b_2 lists. e's f() installs it
         * as c.
         */
        public static b_2[] e() {
            if (g == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (g == null) {
                        g = new b_2[0];
                    }
                }
            }
            return g;
        }

        public b_2() {
            // Clears all fields, leaving b as the shared empty c_2 array and the four scalars
            // null.
            f();
        }

        @Override
        public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
            // Delegates to the typed parser, so nested reads started by e's readMessage land in b
            // below.
            return b(input);
        }

        /**
         * Tags handled: 10 is the repeated c_2 field 1, 18 is string field 2, 24 and 32 are long
         * varint fields 3 and 4, and 40 is int field 5. Anything else goes to parseUnknownField.
         */
        public b_2 b(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int t = input.readTag();
                if (t == 0) {
                    return this;
                }
                // The nested if chain acts as a switch. Each else branch handles the tag tested
                // just above it, so the handlers read from the innermost test outward, with field
                // 5 innermost and the list last.
                if (t != 10) {
                    if (t != 18) {
                        if (t != 24) {
                            if (t != 32) {
                                if (t != 40) {
                                    if (!WireFormatNano.parseUnknownField(input, t)) {
                                        return this;
                                    }
                                } else {
                                    this.f = Integer.valueOf(input.readInt32());
                                }
                            } else {
                                this.e_3 = Long.valueOf(input.readInt64());
                            }
                        } else {
                            this.d_3 = Long.valueOf(input.readInt64());
                        }
                    } else {
                        this.c = input.readString();
                    }
                } else {
                    // Same run-counting scheme as d.b: the array is sized once per run of tag 10,
                    // with readTag between entries and no read after the last.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int currentSize = this.b == null ? 0 : this.b.length;
                    c_2[] newArray = new c_2[(currentSize + arrayLength)];
                    if (currentSize != 0) {
                        System.arraycopy(this.b, 0, newArray, 0, currentSize);
                    }
                    while (currentSize < newArray.length - 1) {
                        newArray[currentSize] = new c_2();
                        input.readMessage(newArray[currentSize]);
                        input.readTag();
                        currentSize++;
                    }
                    newArray[currentSize] = new c_2();
                    input.readMessage(newArray[currentSize]);
                    this.b = newArray;
                }
            }
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Writes the c_2 list first as field-1 records, skipping nulls, then the four scalars
            // in field order.
            if (this.b != null && this.b.length > 0) {
                for (int i = 0; i < this.b.length; i++) {
                    c_2 element = this.b[i];
                    if (element != null) {
                        output.writeMessage(1, element);
                    }
                }
            }
            if (this.c != null) {
                output.writeString(2, this.c);
            }
            if (this.d_3 != null) {
                output.writeInt64(3, this.d_3.longValue());
            }
            if (this.e_3 != null) {
                output.writeInt64(4, this.e_3.longValue());
            }
            if (this.f != null) {
                output.writeInt32(5, this.f.intValue());
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Mirrors writeTo. For example, with only c set to an empty string the size is 2: one
            // tag byte and a zero length byte.
            int size = super.computeSerializedSize();
            if (this.b != null && this.b.length > 0) {
                for (int i = 0; i < this.b.length; i++) {
                    c_2 element = this.b[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                    }
                }
            }
            if (this.c != null) {
                size += CodedOutputByteBufferNano.computeStringSize(2, this.c);
            }
            if (this.d_3 != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(3, this.d_3.longValue());
            }
            if (this.e_3 != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(4, this.e_3.longValue());
            }
            if (this.f != null) {
                return size + CodedOutputByteBufferNano.computeInt32Size(5, this.f.intValue());
            }
            return size;
        }

        public b_2 f() {
            // The list resets to the shared empty c_2 array and never to null. The four scalars
            // become null, meaning absent.
            this.b = c_2.e();
            this.c = null;
            this.d_3 = null;
            this.e_3 = null;
            this.f = null;
            this.cachedSize = -1;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof b_2)) {
                return false;
            }
            b_2 other = (b_2) o;
            // The list is compared first, then the four scalars, each null being equal only to
            // null.
            if (!InternalNano.equals(this.b, other.b)) {
                return false;
            }
            if (this.c == null) {
                if (other.c != null) {
                    return false;
                }
            } else if (!this.c.equals(other.c)) {
                return false;
            }
            if (this.d_3 == null) {
                if (other.d_3 != null) {
                    return false;
                }
            } else if (!this.d_3.equals(other.d_3)) {
                return false;
            }
            if (this.e_3 == null) {
                if (other.e_3 != null) {
                    return false;
                }
            } else if (!this.e_3.equals(other.e_3)) {
                return false;
            }
            if (this.f == null) {
                if (other.f != null) {
                    return false;
                }
            } else if (!this.f.equals(other.f)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int cHash;
            int dHash;
            int eHash;
            int fHash = 0;
            // The same 31-based fold as e.hashCode, rearranged. base already carries the list hash
            // times 31, withC adds c's hash, and withD multiplies withC by 31 before adding d_3's
            // hash. The fold order is b, c, d_3, e_3, f, and the result equals the step-by-step
            // form.
            int base = (((getClass().getName().hashCode() + 527) * 31) + InternalNano.hashCode(this.b)) * 31;
            if (this.c == null) {
                cHash = 0;
            } else {
                cHash = this.c.hashCode();
            }
            int withC = cHash + base;
            if (this.d_3 == null) {
                dHash = 0;
            } else {
                dHash = this.d_3.hashCode();
            }
            int withD = (dHash + (withC * 31)) * 31;
            if (this.e_3 == null) {
                eHash = 0;
            } else {
                eHash = this.e_3.hashCode();
            }
            int withE = (eHash + withD) * 31;
            if (this.f != null) {
                fHash = this.f.hashCode();
            }
            return withE + fHash;
        }
    }

    /**
     * Record with an int, two optional f sub-messages and a bool as fields 1 to 4. e keeps a list
     * of these as its field 29.
     */
    final class a_2 extends MessageNano {
        private static volatile a_2[] f;
        public Integer b;
        public f c;
        public f d_3;
        public Boolean e_3;

        /**
         * Shared empty a_2 array, created once under the same lock as the other classes' arrays.
         * e's f() installs it as B.
         */
        public static a_2[] e() {
            if (f == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (f == null) {
                        f = new a_2[0];
                    }
                }
            }
            return f;
        }

        public a_2() {
            f();
        }

        @Override
        public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
            return b(input);
        }

        /**
         * Tag 8 is field 1 as a varint, 18 and 26 are the two f sub-messages, and 32 is the bool.
         * As in b_2, each handler sits in the else branch of its own test.
         */
        public a_2 b(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int t = input.readTag();
                if (t == 0) {
                    return this;
                }
                if (t != 8) {
                    if (t != 18) {
                        if (t != 26) {
                            if (t != 32) {
                                if (!WireFormatNano.parseUnknownField(input, t)) {
                                    return this;
                                }
                            } else {
                                this.e_3 = Boolean.valueOf(input.readBool());
                            }
                        } else {
                            // The sub-message is created only when tag 26 is first seen. A later
                            // tag 26 merges into the same instance instead of replacing it, and
                            // since f appends, two field-3 records combine their lists.
                            if (this.d_3 == null) {
                                this.d_3 = new f();
                            }
                            input.readMessage(this.d_3);
                        }
                    } else {
                        // Same create-once-then-merge rule for field 2 into c.
                        if (this.c == null) {
                            this.c = new f();
                        }
                        input.readMessage(this.c);
                    }
                } else {
                    this.b = Integer.valueOf(input.readInt32());
                }
            }
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (this.b != null) {
                output.writeInt32(1, this.b.intValue());
            }
            if (this.c != null) {
                // c and d_3 are written as length-prefixed messages whenever non-null. An f with
                // both lists empty still writes a tag and a zero length, so it stays present after
                // a round trip.
                output.writeMessage(2, this.c);
            }
            if (this.d_3 != null) {
                output.writeMessage(3, this.d_3);
            }
            if (this.e_3 != null) {
                output.writeBool(4, this.e_3.booleanValue());
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Each sub-message adds its tag, length prefix and body. For example, e_3 set to false
            // still adds 2 bytes: the tag for field 4 and one byte for 0.
            int size = super.computeSerializedSize();
            if (this.b != null) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, this.b.intValue());
            }
            if (this.c != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(2, this.c);
            }
            if (this.d_3 != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(3, this.d_3);
            }
            if (this.e_3 != null) {
                return size + CodedOutputByteBufferNano.computeBoolSize(4, this.e_3.booleanValue());
            }
            return size;
        }

        /**
         * The sub-messages are reset to null, meaning absent. They are not set to empty instances,
         * so writeTo writes nothing for them.
         */
        public a_2 f() {
            this.b = null;
            this.c = null;
            this.d_3 = null;
            this.e_3 = null;
            this.cachedSize = -1;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof a_2)) {
                return false;
            }
            a_2 other = (a_2) o;
            if (this.b == null) {
                if (other.b != null) {
                    return false;
                }
            } else if (!this.b.equals(other.b)) {
                return false;
            }
            // c and d_3 compare through f.equals. Two a_2 objects holding separate but equal f
            // instances are therefore equal.
            if (this.c == null) {
                if (other.c != null) {
                    return false;
                }
            } else if (!this.c.equals(other.c)) {
                return false;
            }
            if (this.d_3 == null) {
                if (other.d_3 != null) {
                    return false;
                }
            } else if (!this.d_3.equals(other.d_3)) {
                return false;
            }
            if (this.e_3 == null) {
                if (other.e_3 != null) {
                    return false;
                }
            } else if (!this.e_3.equals(other.e_3)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int bHash;
            int cHash;
            int dHash;
            int eHash = 0;
            // Standard fold in the order b, c, d_3, e_3. c and d_3 contribute f.hashCode, so
            // changing a value inside either f changes this hash too.
            int base = (getClass().getName().hashCode() + 527) * 31;
            if (this.b == null) {
                bHash = 0;
            } else {
                bHash = this.b.hashCode();
            }
            int withB = (bHash + base) * 31;
            if (this.c == null) {
                cHash = 0;
            } else {
                cHash = this.c.hashCode();
            }
            int withC = (cHash + withB) * 31;
            if (this.d_3 == null) {
                dHash = 0;
            } else {
                dHash = this.d_3.hashCode();
            }
            int withD = (dHash + withC) * 31;
            if (this.e_3 != null) {
                eHash = this.e_3.hashCode();
            }
            return withD + eHash;
        }
    }

    /**
     * Holds two repeated uint64 lists, b as field 1 and c as field 2. Each list is accepted either
     * unpacked, as one varint per tag, or packed, as one length-delimited block. writeTo always
     * writes the unpacked form. a_2 uses this class for its c and d_3.
     */
    final class f extends MessageNano {
        /**
         * Values are unsigned on the wire but held in signed longs. A value of 2 to the 63 or more
         * appears negative here, yet writes back to the same bytes.
         */
        public long[] b;
        public long[] c;

        public f() {
            e();
        }

        @Override
        public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
            return b(input);
        }

        /**
         * Tag 8 is field 1 unpacked, 10 is field 1 packed, 16 is field 2 unpacked and 18 is field
         * 2 packed. All four append to what is already present, so a packed block followed by
         * loose entries ends up as one combined array.
         */
        public f b(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int t = input.readTag();
                if (t == 0) {
                    return this;
                }
                // currentSize is reused by the arms for tags 8, 10 and 16, and newArray by the
                // arms for 8 and 16. Each arm assigns them before use, so no value carries from
                // one loop pass to the next.
                int currentSize;
                long[] newArray;
                if (t != 8) {
                    int arrayLength;
                    if (t != 10) {
                        if (t != 16) {
                            if (t != 18) {
                                if (!WireFormatNano.parseUnknownField(input, t)) {
                                    return this;
                                }
                            } else {
                                // Packed field 2: the block length is read and passed to pushLimit.
                                // The result is saved and restored with popLimit once the block is
                                // read.
                                int length = input.pushLimit(input.readRawVarint32());
                                int pos = input.getPosition();
                                int arrayLength2 = 0;
                                // getBytesUntilLimit() > 0 means bytes remain in the block. Each readUInt64()
                                // call decodes one varint. For example, a 3-byte block holding the
                                // values 1, 2 and 300 gives a count of 3, because 300 takes two
                                // bytes.
                                while (input.getBytesUntilLimit() > 0) {
                                    input.readUInt64();
                                    arrayLength2++;
                                }
                                // The first pass only counted. Rewinding to pos lets the second
                                // pass decode the same varints into an array grown to exactly the
                                // needed size.
                                input.rewindToPosition(pos);
                                int currentSize2 = this.c == null ? 0 : this.c.length;
                                long[] newArray2 = new long[(currentSize2 + arrayLength2)];
                                if (currentSize2 != 0) {
                                    System.arraycopy(this.c, 0, newArray2, 0, currentSize2);
                                }
                                // Unlike the unpacked arm, there is no separate read for the last
                                // value. No tags sit between packed values, so this loop reads
                                // exactly arrayLength2 values and stops at the block's end.
                                while (currentSize2 < newArray2.length) {
                                    newArray2[currentSize2] = input.readUInt64();
                                    currentSize2++;
                                }
                                this.c = newArray2;
                                // Passing back the value saved from pushLimit lets reading go on
                                // after the block.
                                input.popLimit(length);
                            }
                        } else {
                            // Unpacked field 2 uses the same run scheme as the message lists. Each
                            // entry is a bare varint read with readUInt64, with readTag consuming
                            // the repeated tag 16 between entries.
                            arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 16);
                            currentSize = this.c == null ? 0 : this.c.length;
                            newArray = new long[(currentSize + arrayLength)];
                            if (currentSize != 0) {
                                System.arraycopy(this.c, 0, newArray, 0, currentSize);
                            }
                            while (currentSize < newArray.length - 1) {
                                newArray[currentSize] = input.readUInt64();
                                input.readTag();
                                currentSize++;
                            }
                            newArray[currentSize] = input.readUInt64();
                            this.c = newArray;
                        }
                    } else {
                        // The packed field 1 arm mirrors the packed field-2 arm above, counting,
                        // rewinding and then filling b instead of c.
                        int length2 = input.pushLimit(input.readRawVarint32());
                        int pos2 = input.getPosition();
                        int arrayLength3 = 0;
                        while (input.getBytesUntilLimit() > 0) {
                            input.readUInt64();
                            arrayLength3++;
                        }
                        input.rewindToPosition(pos2);
                        currentSize = this.b == null ? 0 : this.b.length;
                        long[] newArray3 = new long[(currentSize + arrayLength3)];
                        if (currentSize != 0) {
                            System.arraycopy(this.b, 0, newArray3, 0, currentSize);
                        }
                        while (currentSize < newArray3.length) {
                            newArray3[currentSize] = input.readUInt64();
                            currentSize++;
                        }
                        this.b = newArray3;
                        input.popLimit(length2);
                    }
                } else {
                    // The unpacked field 1 arm counts the run of tag 8 and reads the last value
                    // without a trailing readTag, leaving the next tag for the outer loop.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 8);
                    currentSize = this.b == null ? 0 : this.b.length;
                    newArray = new long[(currentSize + arrayLength)];
                    if (currentSize != 0) {
                        System.arraycopy(this.b, 0, newArray, 0, currentSize);
                    }
                    while (currentSize < newArray.length - 1) {
                        newArray[currentSize] = input.readUInt64();
                        input.readTag();
                        currentSize++;
                    }
                    newArray[currentSize] = input.readUInt64();
                    this.b = newArray;
                }
            }
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (this.b != null && this.b.length > 0) {
                for (int i = 0; i < this.b.length; i++) {
                    // Each value is written under its own tag, field 1 or 2, never as a packed
                    // block, even if it arrived packed.
                    output.writeUInt64(1, this.b[i]);
                }
            }
            if (this.c != null && this.c.length > 0) {
                for (int i2 = 0; i2 < this.c.length; i2++) {
                    output.writeUInt64(2, this.c[i2]);
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.b != null && this.b.length > 0) {
                int dataSize = 0;
                for (long element : this.b) {
                    dataSize += CodedOutputByteBufferNano.computeUInt64SizeNoTag(element);
                }
                // One tag byte is added per element, because the tags for fields 1 and 2, which
                // are 8 and 16, each fit in one varint byte. For example, b = {1, 300} gives 1 + 2
                // = 3 data bytes plus 2 tag bytes, 5 in all.
                size = (size + dataSize) + (this.b.length * 1);
            }
            // A null or empty c adds nothing, and the size reached so far is returned.
            if (this.c == null || this.c.length <= 0) {
                return size;
            }
            int dataSize2 = 0;
            for (long element2 : this.c) {
                dataSize2 += CodedOutputByteBufferNano.computeUInt64SizeNoTag(element2);
            }
            return (size + dataSize2) + (this.c.length * 1);
        }

        /**
         * Both arrays share EMPTY_LONG_ARRAY instead of null, so the loops and length checks never see null
         * after a reset.
         */
        public f e() {
            this.b = WireFormatNano.EMPTY_LONG_ARRAY;
            this.c = WireFormatNano.EMPTY_LONG_ARRAY;
            this.cachedSize = -1;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof f)) {
                return false;
            }
            f other = (f) o;
            // Arrays are compared element by element through InternalNano.equals. Two f instances are equal only
            // when both b and c match.
            if (!InternalNano.equals(this.b, other.b)) {
                return false;
            }
            if (InternalNano.equals(this.c, other.c)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Folds the content-based hashes of b and c from InternalNano.hashCode into the usual
            // 31-based chain, so instances with equal lists get equal hashes.
            return ((((getClass().getName().hashCode() + 527) * 31) + InternalNano.hashCode(this.b)) * 31) + InternalNano.hashCode(this.c);
        }
    }

    /**
     * Record of two longs, two strings, a float and a double as fields 1 to 6. e keeps a list of
     * these as its field 3.
     */
    final class g extends MessageNano {
        private static volatile g[] h;
        public Long b;
        public String c;
        public String d_3;
        public Long e_3;
        public Float f;
        public Double g;

        /**
         * Shared empty g array, installed by e's f() as d_3.
         */
        public static g[] e() {
            if (h == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (h == null) {
                        h = new g[0];
                    }
                }
            }
            return h;
        }

        public g() {
            f();
        }

        @Override
        public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
            return b(input);
        }

        /**
         * Tag 45 is field 5 as fixed32, read as a float with readFloat(). Tag 49 is field 6 as
         * fixed64, read as a double with readDouble(). A float or double sent under any other wire
         * type falls through to parseUnknownField and is skipped.
         */
        public g b(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int t = input.readTag();
                if (t == 0) {
                    return this;
                }
                // Tags 8 and 32 are fields 1 and 4 as varint longs, and 18 and 26 are fields 2 and
                // 3 as strings. Each later occurrence of a tag overwrites the value read earlier.
                if (t != 8) {
                    if (t != 18) {
                        if (t != 26) {
                            if (t != 32) {
                                if (t != 45) {
                                    if (t != 49) {
                                        if (!WireFormatNano.parseUnknownField(input, t)) {
                                            return this;
                                        }
                                    } else {
                                        this.g = Double.valueOf(input.readDouble());
                                    }
                                } else {
                                    this.f = Float.valueOf(input.readFloat());
                                }
                            } else {
                                this.e_3 = Long.valueOf(input.readInt64());
                            }
                        } else {
                            this.d_3 = input.readString();
                        }
                    } else {
                        this.c = input.readString();
                    }
                } else {
                    this.b = Long.valueOf(input.readInt64());
                }
            }
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (this.b != null) {
                output.writeInt64(1, this.b.longValue());
            }
            if (this.c != null) {
                output.writeString(2, this.c);
            }
            if (this.d_3 != null) {
                output.writeString(3, this.d_3);
            }
            if (this.e_3 != null) {
                output.writeInt64(4, this.e_3.longValue());
            }
            if (this.f != null) {
                // writeFloat and writeDouble emit fixed 4- and 8-byte little-endian values under
                // the tags that b reads back, which are 45 and 49.
                output.writeFloat(5, this.f.floatValue());
            }
            if (this.g != null) {
                output.writeDouble(6, this.g.doubleValue());
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.b != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(1, this.b.longValue());
            }
            if (this.c != null) {
                size += CodedOutputByteBufferNano.computeStringSize(2, this.c);
            }
            if (this.d_3 != null) {
                size += CodedOutputByteBufferNano.computeStringSize(3, this.d_3);
            }
            if (this.e_3 != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(4, this.e_3.longValue());
            }
            if (this.f != null) {
                // Float and double sizes do not depend on the value: one tag byte plus 4, or plus
                // 8. f therefore adds 5 bytes and g adds 9.
                size += CodedOutputByteBufferNano.computeFloatSize(5, this.f.floatValue());
            }
            if (this.g != null) {
                return size + CodedOutputByteBufferNano.computeDoubleSize(6, this.g.doubleValue());
            }
            return size;
        }

        public g f() {
            this.b = null;
            this.c = null;
            this.d_3 = null;
            this.e_3 = null;
            this.f = null;
            this.g = null;
            this.cachedSize = -1;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof g)) {
                return false;
            }
            g other = (g) o;
            if (this.b == null) {
                if (other.b != null) {
                    return false;
                }
            } else if (!this.b.equals(other.b)) {
                return false;
            }
            if (this.c == null) {
                if (other.c != null) {
                    return false;
                }
            } else if (!this.c.equals(other.c)) {
                return false;
            }
            if (this.d_3 == null) {
                if (other.d_3 != null) {
                    return false;
                }
            } else if (!this.d_3.equals(other.d_3)) {
                return false;
            }
            if (this.e_3 == null) {
                if (other.e_3 != null) {
                    return false;
                }
            } else if (!this.e_3.equals(other.e_3)) {
                return false;
            }
            // Float.equals and Double.equals compare bit patterns. A NaN value equals itself here,
            // while 0.0 and -0.0 are unequal.
            if (this.f == null) {
                if (other.f != null) {
                    return false;
                }
            } else if (!this.f.equals(other.f)) {
                return false;
            }
            if (this.g == null) {
                if (other.g != null) {
                    return false;
                }
            } else if (!this.g.equals(other.g)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int bHash;
            int cHash;
            int dHash;
            int eHash;
            int fHash;
            int gHash = 0;
            // Standard fold in the order b, c, d_3, e_3, f, g. Float.hashCode and Double.hashCode
            // are also based on bit patterns, which keeps them in line with equals.
            int base = (getClass().getName().hashCode() + 527) * 31;
            if (this.b == null) {
                bHash = 0;
            } else {
                bHash = this.b.hashCode();
            }
            int withB = (bHash + base) * 31;
            if (this.c == null) {
                cHash = 0;
            } else {
                cHash = this.c.hashCode();
            }
            int withC = (cHash + withB) * 31;
            if (this.d_3 == null) {
                dHash = 0;
            } else {
                dHash = this.d_3.hashCode();
            }
            int withD = (dHash + withC) * 31;
            if (this.e_3 == null) {
                eHash = 0;
            } else {
                eHash = this.e_3.hashCode();
            }
            int withE = (eHash + withD) * 31;
            if (this.f == null) {
                fHash = 0;
            } else {
                fHash = this.f.hashCode();
            }
            int withF = (fHash + withE) * 31;
            if (this.g != null) {
                gHash = this.g.hashCode();
            }
            return gHash + withF;
        }
    }

    /**
     * Record of two strings, a long, a float and a double as fields 1 to 5. b_2 keeps a list of
     * these as its field 1.
     */
    final class c_2 extends MessageNano {
        private static volatile c_2[] g;
        public String b;
        public String c;
        public Long d_3;
        public Float e_3;
        public Double f;

        /**
         * Shared empty c_2 array, installed by b_2's f() as b.
         */
        public static c_2[] e() {
            if (g == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (g == null) {
                        g = new c_2[0];
                    }
                }
            }
            return g;
        }

        public c_2() {
            f();
        }

        @Override
        public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
            return b(input);
        }

        /**
         * Tags 10 and 18 are the two strings, 24 is a varint long, 37 is field 4 as a fixed32
         * float and 41 is field 5 as a fixed64 double. The float and double sit one field number
         * lower than in g, so their tags are 8 lower: 37 against 45, and 41 against 49.
         */
        public c_2 b(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int t = input.readTag();
                if (t == 0) {
                    return this;
                }
                if (t != 10) {
                    if (t != 18) {
                        if (t != 24) {
                            if (t != 37) {
                                if (t != 41) {
                                    if (!WireFormatNano.parseUnknownField(input, t)) {
                                        return this;
                                    }
                                } else {
                                    this.f = Double.valueOf(input.readDouble());
                                }
                            } else {
                                this.e_3 = Float.valueOf(input.readFloat());
                            }
                        } else {
                            this.d_3 = Long.valueOf(input.readInt64());
                        }
                    } else {
                        this.c = input.readString();
                    }
                } else {
                    this.b = input.readString();
                }
            }
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (this.b != null) {
                output.writeString(1, this.b);
            }
            if (this.c != null) {
                output.writeString(2, this.c);
            }
            if (this.d_3 != null) {
                output.writeInt64(3, this.d_3.longValue());
            }
            if (this.e_3 != null) {
                // The float and double are written as fixed-width values, matching the wire types
                // 5 and 1 that b expects under tags 37 and 41.
                output.writeFloat(4, this.e_3.floatValue());
            }
            if (this.f != null) {
                output.writeDouble(5, this.f.doubleValue());
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.b != null) {
                size += CodedOutputByteBufferNano.computeStringSize(1, this.b);
            }
            if (this.c != null) {
                size += CodedOutputByteBufferNano.computeStringSize(2, this.c);
            }
            if (this.d_3 != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(3, this.d_3.longValue());
            }
            if (this.e_3 != null) {
                size += CodedOutputByteBufferNano.computeFloatSize(4, this.e_3.floatValue());
            }
            if (this.f != null) {
                // Fields 4 and 5 add a fixed 5 and 9 bytes whatever their values. The strings and
                // the long vary with content and magnitude.
                return size + CodedOutputByteBufferNano.computeDoubleSize(5, this.f.doubleValue());
            }
            return size;
        }

        public c_2 f() {
            // Every field becomes null, meaning absent. This class has no lists, so no shared
            // empty array is needed.
            this.b = null;
            this.c = null;
            this.d_3 = null;
            this.e_3 = null;
            this.f = null;
            this.cachedSize = -1;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof c_2)) {
                return false;
            }
            c_2 other = (c_2) o;
            if (this.b == null) {
                if (other.b != null) {
                    return false;
                }
            } else if (!this.b.equals(other.b)) {
                return false;
            }
            if (this.c == null) {
                if (other.c != null) {
                    return false;
                }
            } else if (!this.c.equals(other.c)) {
                return false;
            }
            if (this.d_3 == null) {
                if (other.d_3 != null) {
                    return false;
                }
            } else if (!this.d_3.equals(other.d_3)) {
                return false;
            }
            // The float and double fields use Float.equals and Double.equals, so NaN matches NaN
            // and 0.0 differs from -0.0, as in g.
            if (this.e_3 == null) {
                if (other.e_3 != null) {
                    return false;
                }
            } else if (!this.e_3.equals(other.e_3)) {
                return false;
            }
            if (this.f == null) {
                if (other.f != null) {
                    return false;
                }
            } else if (!this.f.equals(other.f)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int bHash;
            int cHash;
            int dHash;
            int eHash;
            int fHash = 0;
            // Same 31-based fold as the other classes, in the order b, c, d_3, e_3, f, with 0
            // standing in for each null field.
            int base = (getClass().getName().hashCode() + 527) * 31;
            if (this.b == null) {
                bHash = 0;
            } else {
                bHash = this.b.hashCode();
            }
            int withB = (bHash + base) * 31;
            if (this.c == null) {
                cHash = 0;
            } else {
                cHash = this.c.hashCode();
            }
            int withC = (cHash + withB) * 31;
            if (this.d_3 == null) {
                dHash = 0;
            } else {
                dHash = this.d_3.hashCode();
            }
            int withD = (dHash + withC) * 31;
            if (this.e_3 == null) {
                eHash = 0;
            } else {
                eHash = this.e_3.hashCode();
            }
            int withE = (eHash + withD) * 31;
            if (this.f != null) {
                fHash = this.f.hashCode();
            }
            // The last field is added without a final multiply, so this result is the same as the
            // step-by-step fold used in e.hashCode.
            return withE + fHash;
        }
    }
}
