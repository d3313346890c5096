/*
 * Shows and changes the printer's reflector setting through a single switch. A receiver for "Send
 * Reflector Data" copies the reported enabled flag onto the switch after a status request. The
 * switch listener sends every change back to the printer client. The receiver is registered in
 * onCreateView and unregistered in onDestroyView.
 */
package com.quadanor.mobile.fragment.calibration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.ReflectorResponse;
import com.quadanor.mobile.R;

public class CloudServicesFragment extends Fragment {
    private BroadcastReceiver reflectorReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cloudServicesView = inflater.inflate(R.layout.fragment_cloud_services, null);
        final Switch reflectorSwitch = (Switch) cloudServicesView.findViewById(R.id.switch1);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(getString(R.string.cloud_services_title));

        reflectorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The broadcast is expected to carry a ReflectorResponse under
                // "reflector_response_data"; its enabled flag alone decides the switch position.
                ReflectorResponse reflectorResponse = intent.getParcelableExtra("reflector_response_data");
                boolean isEnabled = reflectorResponse.getReflectorEnabled();

                if (isEnabled) {
                    reflectorSwitch.setChecked(true);
                } else {
                    reflectorSwitch.setChecked(false);
                }
            }
        };

        // Registering before the status request means a reply that arrives right away is still
        // caught.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reflectorReceiver, new IntentFilter("Send Reflector Data"));
        // Get the current Switch status
        PrinterManager.getInstance().getPrinterClient().sendGetReflectorStatus();

        // The listener reacts to any change of the checked state, so a later reply that flips the
        // switch also fires it and sends the same status back through setReflectorStatus.
        reflectorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PrinterManager.getInstance().getPrinterClient().setReflectorStatus(true);
                } else {
                    PrinterManager.getInstance().getPrinterClient().setReflectorStatus(false);
                }
            }
        });
        return cloudServicesView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reflectorReceiver);
    }
}
