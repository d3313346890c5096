/*
 * Checks three Printer model conversions under Robolectric: an API version string read as a float,
 * a DeviceRegPrinter rebuilt from a Parcel with its type and name, and an empty toolhead JSON
 * reading as no error.
 */
package com.quadanor.api.printing.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    @Test
    public void apiVersionFloatReadsMajorDotMinor() {
        Printer printer = new Printer();
        printer.setApiVersion("2.5.0");
        // From 2.5.0 only major and minor reach the float, giving 2.5.
        assertEquals(2.5f, printer.getApiVersionFloat(), 0.0001f);
    }

    @Test
    public void deviceRegPrinterKeepsItsTypeAndNameThroughAParcel() {
        Map<String, String> data = new HashMap<>();
        data.put("type", "mini_8");
        data.put("iserial_no", "QN-1");
        data.put("name", "Mini");
        Parcel parcel = Parcel.obtain();
        new DeviceRegPrinter(data).writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the first value written.
        parcel.setDataPosition(0);
        DeviceRegPrinter back = DeviceRegPrinter.CREATOR.createFromParcel(parcel);
        assertEquals(Printer.PrinterType.kReplicatorMini2, back.getType());
        assertEquals("Mini", back.getName());
    }

    @Test
    public void aToolheadWithoutExtrudersReadsNoError() {
        PrinterResponse.Toolhead toolhead = new Gson().fromJson("{}", PrinterResponse.Toolhead.class);
        // With no extruders in the JSON, getErrorCode returns INVALID_ERROR_CODE rather than
        // failing.
        assertEquals(PrinterResponse.INVALID_ERROR_CODE, toolhead.getErrorCode());
    }
}
