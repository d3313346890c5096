/*
 * Checks Layout's text getters on JSON read by a plain Gson. print_data comes as a JSON string
 * that holds its own JSON object, and the settings getters read from that, while printing_time and
 * printing_mass are top-level numbers. When print_data cannot be parsed, each of the six settings
 * getters gives a dash.
 */
package com.quadanor.api.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

    private static Layout layout(String json) {
        return new Gson().fromJson(json, Layout.class);
    }

    @Test
    public void printDataSettingsAreFormatted() {
        // Escaped twice: once for the Java string and once because print_data is a JSON string
        // inside the JSON.
        Layout layout = layout("{\"printing_time\":3725,\"printing_mass\":12.345,\"print_data\":"
                + "\"{\\\"raft\\\":1,\\\"support\\\":0,\\\"infill\\\":0.15,\\\"numberOfShells\\\":2,"
                + "\\\"extruderTemp0\\\":215,\\\"layerHeight\\\":0.2}\"}");

        assertEquals("On", layout.getRaftsText());
        assertEquals("Off", layout.getSupportsText());
        // An infill of 0.15 is shown as 15%, and raft 1 and support 0 are shown as On and Off.
        assertEquals("15%", layout.getInfillText());
        assertEquals("2", layout.getShellsText());
        assertEquals("215 C", layout.getTempText());
        assertEquals("0.2mm", layout.getLayerHeightText());
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds.
        assertEquals("01:02:05", layout.getPrintingTimeText());
        // 12.345 is shown with two decimals, as 12.35.
        assertEquals("12.35g", layout.getPrintMassText());
    }

    @Test
    public void malformedPrintDataShowsDashes() {
        Layout layout = layout("{\"print_data\":\"not json{\"}");

        assertEquals("-", layout.getRaftsText());
        assertEquals("-", layout.getSupportsText());
        assertEquals("-", layout.getInfillText());
        assertEquals("-", layout.getShellsText());
        assertEquals("-", layout.getTempText());
        assertEquals("-", layout.getLayerHeightText());
    }
}
