/*
 * Checks the Gson that ThingiverseClient leaves on the default Ion instance. JSON booleans,
 * numbers and strings are read into Thing's boolean fields, a fractional number throws, and
 * details parts read from JSON are checked after a Parcel round trip.
 */
package com.quadanor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.quadanor.api.model.DetailsParts;
import com.quadanor.api.model.Thing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Gson that ThingiverseClient installs on the default Ion instance reads booleans tolerantly.
 */
@RunWith(RobolectricTestRunner.class)
public class ThingiverseClientGsonTest {

    private Gson gson;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The client is built only for its effect on the default Ion Gson; the instance itself is
        // dropped.
        new ThingiverseClient(context, new UserManager(context));
        gson = Ion.getDefault(context).configure().getGson();
    }

    @Test
    public void booleansAcceptNumbersStringsAndNull() {
        // 7 reads as true and the string TRUE as true; below, 0 and the string yes read as false,
        // so a string counts only when it spells true.
        Thing thing = gson.fromJson("{\"is_featured\":true,\"is_liked\":7,\"is_collected\":\"TRUE\"}", Thing.class);
        assertTrue(thing.isFeatured());
        assertTrue(thing.isLiked());
        assertTrue(thing.isCollected());

        thing = gson.fromJson("{\"is_featured\":false,\"is_liked\":0,\"is_collected\":\"yes\"}", Thing.class);
        assertFalse(thing.isFeatured());
        assertFalse(thing.isLiked());
        assertFalse(thing.isCollected());

        // A JSON null gives a null Boolean, not false.
        assertNull(gson.fromJson("null", Boolean.class));
    }

    @Test
    public void detailsPartsKeepTheirContentThroughAParcel() {
        Thing thing = gson.fromJson("{\"details_parts\":[{\"type\":\"summary\",\"name\":\"Summary\","
                + "\"data\":[{\"content\":\"A clip for cables\"}]},{\"type\":\"notes\",\"data\":[]}]}", Thing.class);
        Parcel parcel = Parcel.obtain();
        thing.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The copy is read from the same parcel, rewound to position 0 first.
        Thing copy = Thing.CREATOR.createFromParcel(parcel);
        DetailsParts summary = copy.getDetailsParts().get(0);
        assertTrue(summary.hasContent());
        assertEquals("A clip for cables", summary.getContent());
        assertFalse(copy.getDetailsParts().get(1).hasContent());
    }

    @Test
    public void fractionalBooleanThrows() {
        try {
            // A fraction is neither true nor false here; reading it throws NumberFormatException.
            gson.fromJson("{\"is_liked\":0.5}", Thing.class);
            fail("0.5 is not read as a boolean");
        } catch (NumberFormatException expected) {
        }
    }
}
