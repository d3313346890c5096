package com.quadanor.mobile;

import android.content.Context;

import com.quadanor.api.printing.model.Printer;

/**
 * Rows of the printers found on the network: the name, and the type with the printer's address.
 * It starts empty; printers are added as they are found.
 */
public class DiscoveredPrinterAdapter extends PrinterListAdapter {

    public DiscoveredPrinterAdapter(Context context) {
        // Null starts the list empty.
        super(context, null);
    }

    @Override
    protected String describe(Printer printer) {
        // Shows the address instead of reachability, and gives no in-use mark.
        return printer.getMachineType() + " · " + printer.getIpAddress();
    }
}
