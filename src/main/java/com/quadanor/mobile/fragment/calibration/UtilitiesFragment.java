/*
 * Builds the utilities menu as a list and opens the chosen screen when a row is tapped.
 * onCreateView reads the printer type, asks the printer client whether a Z calibration routine
 * exists and listens for the answer on "z_routine_available". It then fills the list with five
 * fixed rows, a Lower Build Plate row only for the Z18 machine type, and a final Stop Monitoring
 * row. The click listener maps row positions to fragments or to the stop monitoring dialog, using
 * hasZRoutine and printerType. Each chosen fragment replaces fragment_container and goes on the
 * back stack, so Back returns to this menu.
 */
package com.quadanor.mobile.fragment.calibration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.mobile.R;
import com.quadanor.mobile.fragment.dialog.StopMonitoringDialogFragment;
import com.quadanor.mobile.widget.ListItem;

import java.util.ArrayList;

public class UtilitiesFragment extends Fragment {
    private static final String TAG = "UtilitiesFragment";
    private Context context;
    /**
     * Shared with the adapter: its constructor assigns this field, and getView reads titles and
     * icons from it by position.
     */
    private ArrayList<ListItem> items;
    /**
     * Stays false until the z routine broadcast says otherwise, so a tap on row 3 before that
     * reply opens ZAxisOffsetFragment.
     */
    private boolean hasZRoutine = false;

    /**
     * Set in onCreateView from the printer client's printer; case 5 of the click listener compares
     * it with kReplicatorZ18.
     */
    private Printer.PrinterTypeID printerType;

    /**
     * zRoutineReceiver and routineCheckReceiver end up holding the same object, and that receiver
     * unregisters itself through zRoutineReceiver.
     */
    private BroadcastReceiver zRoutineReceiver;
    private BroadcastReceiver routineCheckReceiver;
    private ListView listView;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions follow the order in which onCreateView adds rows: 0 to 4 are fixed, while 5
        // and 6 depend on whether the Lower Build Plate row was added. For example, a Z18 has
        // seven rows with Stop Monitoring at 6, and other machines have six rows with Stop
        // Monitoring at 5.
        switch(position) {
            case 0: // Printer Info
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new PrinterInfoFragment())
                        .addToBackStack("null")
                        .commit();
                break;

            case 1: // Cloud Services
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new CloudServicesFragment())
                        .addToBackStack("null")
                        .commit();
                break;

            case 2: // Attach Extruder
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new AttachExtruderFragment())
                        .addToBackStack("null")
                        .commit();
                break;

            case 3: // Z-Axis Offset Fragment
                // Check for Z-Routine and Display appropriate Fragment;
                if(hasZRoutine) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new ZAxisOffsetSelectionFragment())
                            .addToBackStack("null")
                            .commit();

                } else {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new ZAxisOffsetFragment())
                            .addToBackStack("null")
                            .commit();
                }
                break;

            case 4: // Filament Error
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new FilamentErrorFragment())
                        .addToBackStack("null")
                        .commit();
                break;

        // If Z18, position 5 is Lower Build Plate. Otherwise, it is Stop Monitoring.
        case 5:
            if(printerType == Printer.PrinterTypeID.kReplicatorZ18) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new LowerBuildPlateFragment())
                        .addToBackStack("null")
                        .commit();
            } else {
                    // Stop Monitoring (Z18 not detected)
                    StopMonitoringDialogFragment f = new StopMonitoringDialogFragment();
                    f.show(getFragmentManager(), "");
            }
            break;

        // Stop Monitoring, only if Z18 detected
        case 6:
            // Stop Monitoring
            StopMonitoringDialogFragment f = new StopMonitoringDialogFragment();
            f.show(getFragmentManager(), "");

            break;

            }
        }
    };

    /**
     * Rows use utilties_row_small. A recycled convertView is reused, and a new row is inflated
     * only when none is passed.
     */
    private class UtilitiesAdapter extends ArrayAdapter<ListItem> {
        private Context context;
        private LayoutInflater inflater;

        public UtilitiesAdapter(Context context, ArrayList<ListItem> utilities) {
            super(context, R.layout.utilties_row_small, utilities);
            this.context = context;
            // Assigns the enclosing fragment's items field, since the adapter declares no list of
            // its own.
            items = utilities;
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if(rowView == null) {
                rowView = inflater.inflate(R.layout.utilties_row_small, parent, false);
            }

            TextView nameView = (TextView) rowView.findViewById(R.id.nameTextView);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);

            nameView.setText(items.get(position).getTitle());

            // Tint Icon
            if (position > 0) {
                Drawable icon = getResources().getDrawable(items.get(position).getIconRes());
                if (icon != null) {
                    icon.setColorFilter(ContextCompat.getColor(context, R.color.icon_gray), PorterDuff.Mode.MULTIPLY);
                    imageView.setImageDrawable(icon);
                }
            }else {
                imageView.setImageResource(items.get(position).getIconRes());
            }

            // The list's click listener is attached from here each time a row is drawn, not in
            // onCreateView.
            listView.setOnItemClickListener(itemClickListener);
            return rowView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View menuView = inflater.inflate(R.layout.fragment_utilities, null);
        context = getActivity();
        listView = (ListView) menuView.findViewById(R.id.listView);

        // Reads the type by id from the printer client's printer; the Z18 row below is decided
        // from the machine type string instead.
        printerType = PrinterManager.getInstance().getPrinterClient().getPrinter().getMachineTypeById();

        // Check Z-Routine Availability
        zRoutineReceiver = createZRoutineReceiver("z_routine_available");
        // Registered before sendHasZCalibrationRoutine so that an answer arriving right away is
        // not missed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(zRoutineReceiver, new IntentFilter("z_routine_available"));
        PrinterManager.getInstance().getPrinterClient().sendHasZCalibrationRoutine();


        // This local list shadows the items field; the adapter constructor stores the same
        // reference in the field.
        final ArrayList<ListItem> items = new ArrayList<ListItem>();

        items.add(new ListItem(getString(R.string.printer_info_title), printerIconRes()));
        items.add(new ListItem(getString(R.string.cloud_services_title), R.drawable.ic_dp_cloudservices));
        items.add(new ListItem(getString(R.string.smart_extruder_title), R.drawable.ic_dp_attachextruder));
        items.add(new ListItem(getString(R.string.z_axis_title), R.drawable.ic_dp_zaxis_offset));
        items.add(new ListItem(getString(R.string.filament_error_title), R.drawable.ic_dp_filamenterror));


        // Only add Lower Build Plate if Replicator Z18 is detected
        String machineType = PrinterManager.getInstance().getPrinterClient().getPrinter().getMachineType();

        // Compares the machine type string with the enum constant's name. Only an exact match adds
        // the row, which moves Stop Monitoring from position 5 to 6.
        if (machineType.equals(Printer.PrinterTypeID.kReplicatorZ18.toString())) {
            items.add(new ListItem(getString(R.string.lower_plate_title), R.drawable.ic_dp_levelbuildplate));
        }

        items.add(new ListItem(getString(R.string.stop_monitoring_title), R.drawable.ic_dp_stopmonitoring));

        UtilitiesAdapter utilitiesAdapter = new UtilitiesAdapter(context, items);
        listView.setAdapter(utilitiesAdapter);

        return menuView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Covers the case where the view is destroyed before the z routine answer arrives and the
        // receiver has not removed itself.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(zRoutineReceiver);
    }

    /**
     * Picks the first row's icon from the default printer's type; a missing default printer, or
     * any type not listed, falls back to printer_rep5.
     */
    public int printerIconRes() {
        if (PrinterManager.getInstance().getDefaultPrinter() != null) {
            Printer.PrinterTypeID printerType = PrinterManager.getInstance().getDefaultPrinter().getMachineTypeById();

            switch (printerType) {
                case kReplicatorMini:
                    return R.drawable.printer_mini;
                case kReplicatorMini2:
                    return R.drawable.printer_mini_plus;
                case kReplicator:
                    return R.drawable.printer_rep5;
                case kReplicatorPlus:
                    return R.drawable.printer_rep5_plus;
                case kReplicatorZ18:
                    return R.drawable.printer_z18;
                default:
                    return R.drawable.printer_rep5;
            }
        } else {
            return R.drawable.printer_rep5;
        }
    }

    /**
     * Builds a receiver only for "z_routine_available", stores it in routineCheckReceiver and
     * returns that field; for any other identifier no receiver is built and the field's current
     * value is returned. The receiver stores the "has_routine" extra in hasZRoutine, defaulting to
     * false.
     */
    private BroadcastReceiver createZRoutineReceiver(String identifier) {
        BroadcastReceiver receiver = null;
        switch(identifier) {
            case "z_routine_available":
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        hasZRoutine = intent.getBooleanExtra("has_routine", false);
                        //Unregister when received
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(zRoutineReceiver);
                    }
                };

                routineCheckReceiver = receiver;
                break;
        }

        return routineCheckReceiver;
    }
}
