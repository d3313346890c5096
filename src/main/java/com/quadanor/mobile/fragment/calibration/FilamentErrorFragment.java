/*
 * Shows a switch for filament error detection, sets its starting state from the printer client's
 * latest notification and sends each toggle back to the printer. No receivers are registered, so
 * the switch reflects only the state known when the view is created.
 */
package com.quadanor.mobile.fragment.calibration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.R;

import java.util.ArrayList;

public class FilamentErrorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View filamentErrorView = inflater.inflate(R.layout.fragment_filament_error, null);
        final Switch filamentSwitch = (Switch) filamentErrorView.findViewById(R.id.switch1);

        // Check current disabledErrors state
        ArrayList<String> disabledErrors = PrinterManager.getInstance().getPrinterClient().getLatestPrinterNotification()
        .getDisabledErrors();

        // Switch is on when no errors are disabled, off when "filament_slip" is disabled
        if (disabledErrors.size() == 0) {
            filamentSwitch.setChecked(true);
        } else {
            // Checks each entry in turn; a non-empty list that has no "filament_slip" entry leaves
            // the switch in the state the layout gives it.
            for (int i = 0; i < disabledErrors.size(); i++) {
                if (disabledErrors.get(i).equals("filament_slip")) {
                    filamentSwitch.setChecked(false);
                }
            }
        }

        // The listener is attached only after the starting state is set, so the initial setChecked
        // calls send no command to the printer.
        filamentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    // Disable filament errors
                    PrinterManager.getInstance().getPrinterClient().setFilamentErrorDetectionStatus(false);
                } else {
                    // Enable filament errors
                    PrinterManager.getInstance().getPrinterClient().setFilamentErrorDetectionStatus(true);
                }
            }
        });
        return filamentErrorView;
    }
}
