package com.quadanor.mobile;

import android.util.Log;

import com.quadanor.api.model.Layout;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.LANPrintersManager;
import com.quadanor.api.printing.model.Printer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the app records about printers as the user meets them: a printer found on the network is
 * registered as on the LAN, an authorized one is saved with the user's printers, a chosen one
 * takes the address it was last seen at, and each print sent is logged.
 */
public class PrinterRegistry {
    private static final String TAG = "PrinterRegistry";

    /**
     * A printer that answered on the network, found by discovery or by its address: it is on the
     * LAN, and the list of LAN printers knows it from now on.
     */
    public static void register(Printer printer) {
        // The flag is set before adding, so the listed printer already carries it.
        printer.setIsOnLAN(true);
        LANPrintersManager.getInstance().addPrinter(printer);
    }

    /**
     * Saves an authorized printer with the user's printers and registers it with device
     * registration. A copy rebuilt from a Parcel has lost its LAN flag, so the flag is set again
     * when the printer is on the LAN.
     */
    public static void saveAuthorizedPrinter(Printer printer) {
        // Checked by serial, since a copy rebuilt from a Parcel is a different object from the one
        // discovered.
        if (LANPrintersManager.getInstance().isPrinterWithSerialOnLAN(printer.getSerialNumber())) {
            printer.setIsOnLAN(true);
        }
        // The flag is fixed before saving, so the saved printer carries it.
        PrinterManager.getInstance().addPrinter(printer);
        PrinterManager.getInstance().addToDeviceReg(printer);
    }

    /**
     * The printer the user chose: when it was seen on the LAN, it takes the address it was seen at.
     */
    public static void select(Printer printer) {
        Printer lanPrinter = LANPrintersManager.getInstance().getPrinterWithSerial(printer.getSerialNumber());
        if (lanPrinter != null) {
            // Passes the LAN copy, whose address is the one last seen. A printer not seen on the
            // LAN changes nothing.
            PrinterManager.getInstance().updatePrinter(lanPrinter);
        }
    }

    /**
     * Logs a print sent to a printer: the layout, the printer's type and firmware, and whether the
     * layout was streamed.
     */
    public static void recordPrint(Layout layout, Printer printer, boolean streamed) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("layout_id", layout.getId());
            properties.put("printer_type", printer.getMachineType());
            properties.put("firmware_version", printer.getFirmwareVersion());
            properties.put("streamed", streamed);
        } catch (JSONException e) {
            // A failed put leaves out the remaining keys, but the event is still sent.
            Log.e(TAG, "Error adding analytics for print");
        }
        Analytics.getInstance().trackEvent(null, "Print Sent", properties);
    }
}
