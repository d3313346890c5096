/*
 * Writes a WakeLockEvent with g, reads it back with g, and checks each getter's value. A second
 * test shrinks the object size written in the parcel so that it ends inside the first field, and
 * expects the read to throw a_2.a_3.
 */
package com.google.android.gms.common.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class gTest {
    /**
     * No two constructor arguments are equal, so a getter that returned the wrong field would fail
     * its assertion.
     */
    private static final WakeLockEvent EVENT = new WakeLockEvent(1000L, 7, "lock", 1, Arrays.asList("p1", "p2"), "key", 2000L, 3, null, "pkg", 0.5f, 3000L, "host");

    @Test
    public void writesAndReadsBackEveryField() {
        Parcel parcel = Parcel.obtain();
        g.a(EVENT, parcel, 0);
        // The int after the object checks that the reader stops exactly at the object's end: 42
        // must be the next value read.
        parcel.writeInt(42);
        parcel.setDataPosition(0);
        WakeLockEvent read = new g().a(parcel);
        assertEquals(42, parcel.readInt());
        assertEquals(2, read.a);
        assertEquals(1000L, read.a());
        assertEquals(7, read.b());
        assertEquals("lock", read.c());
        assertNull(read.d());
        assertEquals("host", read.e());
        assertEquals(1, read.f());
        assertEquals(Arrays.asList("p1", "p2"), read.g());
        assertEquals("key", read.h());
        assertEquals(2000L, read.j());
        assertEquals(3, read.k());
        assertEquals("pkg", read.m());
        assertEquals(0.5f, read.n(), 0f);
        assertEquals(3000L, read.o());
        parcel.recycle();
    }

    @Test
    public void rejectsFieldReadPastObjectSize() {
        Parcel parcel = Parcel.obtain();
        g.a(EVENT, parcel, 0);
        // Cut the object size to 6, inside field 1 (a 4-byte header and a 4-byte int).
        parcel.setDataPosition(4);
        parcel.writeInt(6);
        parcel.setDataPosition(0);
        try {
            new g().a(parcel);
            // fail runs only if the read succeeds despite the shortened size.
            fail();
        } catch (a_2.a_3 expected) {
        }
        parcel.recycle();
    }
}
