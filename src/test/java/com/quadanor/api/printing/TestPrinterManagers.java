package com.quadanor.api.printing;

import android.content.Context;

import com.quadanor.host.Host;

import java.lang.reflect.Field;

/**
 * Test plumbing: PrinterManager is a process-wide singleton, so each test (and each simulated
 * app restart) starts from a fresh instance. Discovery is kept on the loopback interface.
 */
public final class TestPrinterManagers {

    private TestPrinterManagers() {
    }

    /**
     * Clears the singleton first, so getInstance builds a new manager with these credentials
     * instead of returning an earlier test's instance.
     */
    public static PrinterManager fresh(Context context) throws Exception {
        Host.joinWifi(context);
        clear();
        return PrinterManager.getInstance(context, "user", "token");
    }

    public static void clear() throws Exception {
        // The field is named as a string, so renaming mInstance in PrinterManager breaks this only
        // at run time.
        Field instance = PrinterManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
