package com.quadanor.api.printing.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    @Test
    public void apiVersionFloatReadsMajorDotMinor() {
        Printer printer = new Printer();
        printer.setApiVersion("2.5.0");
        assertEquals(2.5f, printer.getApiVersionFloat(), 0.0001f);
    }
}
