/*
 * Checks each nested class of ai against the protobuf nano wire format: filled sets its public
 * fields by reflection, then the message is written, read back and written again, and the results
 * are compared. filled recurses into nested messages and message arrays, so one call fills a whole
 * message tree. A second test parses a hand-built byte array to check packed and unpacked long
 * fields and skipping of unknown ones.
 */
package com.google.android.gms.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.protobuf.nano.MessageNano;

import org.junit.Test;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class aiTest {
    /** Sets every public field of msg (nested messages and arrays too) to a non-default value. */
    private static <T extends MessageNano> T filled(T msg, int depth) throws Exception {
        // n goes up before each field is filled, so the first field gets n = 2 and, if it is an
        // Integer, the value 1002; fields of the same type thus get different values.
        int n = 1;
        for (Field field : msg.getClass().getFields()) {
            // getFields also returns inherited public fields, so only non-static fields declared
            // by the message class itself are filled.
            if (Modifier.isStatic(field.getModifiers()) || field.getDeclaringClass() != msg.getClass()) {
                continue;
            }
            Class<?> type = field.getType();
            n++;
            Object value;
            if (type == Integer.class) value = 1000 + n;
            else if (type == Long.class) value = -7_000_000_000L * n;
            else if (type == String.class) value = "s" + n + "\u00e9";
            else if (type == Boolean.class) value = Boolean.TRUE;
            else if (type == Float.class) value = 1.5f * n;
            else if (type == Double.class) value = -2.25 * n;
            else if (type == long[].class) value = new long[] {n, 300, -5};
            else if (MessageNano.class.isAssignableFrom(type)) value = filled((MessageNano) type.getConstructor().newInstance(), depth + 1);
            else {
                // Any type not matched above is handled as an array of messages, and each array
                // gets two filled elements.
                Class<?> element = type.getComponentType();
                value = Array.newInstance(element, 2);
                for (int k = 0; k < 2; k++) {
                    Array.set(value, k, filled((MessageNano) element.getConstructor().newInstance(), depth + 1));
                }
            }
            field.set(msg, value);
        }
        return msg;
    }

    @Test
    public void everyMessageSurvivesWriteAndRead() throws Exception {
        for (Class<?> type : ai.class.getDeclaredClasses()) {
            MessageNano original = filled((MessageNano) type.getConstructor().newInstance(), 0);
            byte[] bytes = MessageNano.toByteArray(original);
            // The size the message reports must match the bytes actually written.
            assertEquals(type.getName(), bytes.length, original.getSerializedSize());
            MessageNano parsed = MessageNano.mergeFrom((MessageNano) type.getConstructor().newInstance(), bytes);
            assertEquals(type.getName(), original, parsed);
            // Writing the parsed copy must give the same bytes, so the encoding does not drift
            // across a round trip.
            assertArrayEquals(type.getName(), bytes, MessageNano.toByteArray(parsed));
            // A fresh instance must differ from the parsed one, which shows the filling reached
            // fields that equality compares.
            assertNotEquals(type.getName(), type.getConstructor().newInstance(), parsed);
        }
    }

    @Test
    public void readsPackedLongsAndSkipsUnknownFields() throws Exception {
        // Field 1 packed (1, 2, 300), then unknown varint field 3, then field 2 unpacked (9).
        byte[] bytes = {10, 4, 1, 2, (byte) 0xAC, 0x02, 24, 7, 16, 9};
        // parsed.b collects the packed values and parsed.c the unpacked one; field 2 is only
        // reached if the unknown field before it is skipped.
        ai.f parsed = MessageNano.mergeFrom(new ai.f(), bytes);
        assertArrayEquals(new long[] {1, 2, 300}, parsed.b);
        assertArrayEquals(new long[] {9}, parsed.c);
    }
}
