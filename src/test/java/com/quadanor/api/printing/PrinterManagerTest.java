/*
 * Checks PrinterManager's saved printers and default printer: what a manager rebuilt by
 * TestPrinterManagers.fresh on the same context loads, and how choosing a default orders the list.
 * The expected order puts the current default first and keeps the other printers after it, and
 * setRemotePrinters drops printers missing from the map it is given.
 */
package com.quadanor.api.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.quadanor.api.printing.model.Printer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {

    @After
    public void tearDown() throws Exception {
        // Cleared so managers from one test do not carry into the next.
        TestPrinterManagers.clear();
    }

    @Test
    public void savedPrintersAndDefaultSurviveRestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrinterManager manager = TestPrinterManagers.fresh(context);
        manager.addPrinter(printer("SN1", "Saved"));
        // A printer chosen as default joins the saved list even if it was never added.
        manager.setDefaultPrinter(printer("SN2", "Chosen"));

        // A new manager on the same context must load what the first one saved.
        PrinterManager restarted = TestPrinterManagers.fresh(context);

        assertNotNull(restarted.getDefaultPrinter());
        assertEquals("SN2", restarted.getDefaultPrinter().getSerialNumber());
        assertEquals("Chosen", restarted.getDefaultPrinter().getMachineName());
        List<String> serials = new ArrayList<>();
        for (Printer printer : restarted.getPrinters()) {
            serials.add(printer.getSerialNumber());
        }
        assertEquals(2, serials.size());
        // The default comes first even though it was stored after SN1.
        assertEquals("SN2", serials.get(0));
        assertEquals("SN1", serials.get(1));
    }

    @Test
    public void aNewDefaultLeavesThePreviousOneInTheList() throws Exception {
        PrinterManager manager = TestPrinterManagers.fresh(RuntimeEnvironment.getApplication());
        // Set up: saved, then made the default.
        Printer first = printer("SN1", "First");
        manager.addPrinter(first);
        manager.setDefaultPrinter(first);
        // Making a saved printer the default does not list it twice.
        assertEquals(Arrays.asList("SN1"), serials(manager));
        // Authorized: made the default, then saved; then the first is chosen again.
        Printer second = printer("SN2", "Second");
        manager.setDefaultPrinter(second);
        manager.addPrinter(second);
        // Adding a printer that is already the default does not add a second entry.
        assertEquals(Arrays.asList("SN2", "SN1"), serials(manager));
        manager.setDefaultPrinter(first);
        // Choosing the first printer again moves it to the front and keeps SN2.
        assertEquals(Arrays.asList("SN1", "SN2"), serials(manager));
        // A refresh without the second drops it.
        HashMap<String, Printer> remote = new HashMap<>();
        remote.put("SN1", first);
        manager.setRemotePrinters(remote);
        assertEquals(Arrays.asList("SN1"), serials(manager));
    }

    private static List<String> serials(PrinterManager manager) {
        List<String> serials = new ArrayList<>();
        for (Printer printer : manager.getPrinters()) {
            serials.add(printer.getSerialNumber());
        }
        return serials;
    }

    private static Printer printer(String serial, String name) {
        Printer printer = new Printer();
        printer.setSerialNumber(serial);
        printer.setMachineName(name);
        // Every helper printer has the same API version and type, so only the serial and name
        // differ.
        printer.setApiVersion("1.8.0");
        printer.setMachineType(Printer.PrinterType.kReplicator);
        return printer;
    }
}
