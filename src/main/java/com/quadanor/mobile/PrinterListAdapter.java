package com.quadanor.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;

import java.util.ArrayList;

/**
 * Rows of the saved printers: the name, and the type with where the printer can be reached. It
 * keeps its own copy of the list, since the one it is given is the printer manager's.
 */
public class PrinterListAdapter extends ArrayAdapter<Printer> {

    public PrinterListAdapter(Context context, ArrayList<Printer> printers) {
        // A fresh list, so clear and addAll never change the one passed in.
        super(context, R.layout.row_printer, new ArrayList<Printer>());
        setPrinters(printers);
    }

    /**
     * Replaces the rows; null means no printers.
     */
    public void setPrinters(ArrayList<Printer> printers) {
        clear();
        if (printers != null) {
            // Copied again, so later changes to the caller's list do not reach the rows.
            addAll(new ArrayList<Printer>(printers));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list view offers one.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.row_printer, parent, false);
        Printer printer = getItem(position);
        ((TextView) row.findViewById(R.id.printer_row_name)).setText(printer.getMachineName());
        ((TextView) row.findViewById(R.id.printer_row_detail)).setText(describe(printer));
        return row;
    }

    protected String describe(Printer printer) {
        int where;
        // The LAN is checked first, so a printer that is on both shows as on the LAN.
        if (printer.isOnLAN()) {
            where = R.string.printer_on_lan;
        } else if (printer.isOnReflector()) {
            where = R.string.printer_on_reflector;
        } else {
            where = R.string.printer_offline;
        }
        String detail = printer.getMachineType() + " · " + getContext().getString(where);
        // The row of the chosen printer is prefixed with the in-use text.
        if (printer.matches(PrinterManager.getInstance().getDefaultPrinter())) {
            detail = getContext().getString(R.string.printer_in_use) + " · " + detail;
        }
        return detail;
    }
}
