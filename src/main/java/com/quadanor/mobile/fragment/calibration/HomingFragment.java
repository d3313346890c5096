/*
 * Runs the printer's Z calibration (homing) from one button and reports when it finishes. Creating
 * the view registers a local-broadcast receiver for the calibration status action. Tapping the
 * button sends the calibrate command through the shared printer client and puts the button in an
 * in-progress look. A status broadcast whose completion extra is true sets the button text to
 * complete and unregisters the receiver; otherwise the receiver is removed when the view is
 * destroyed.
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
import android.widget.Button;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.R;

/**
 * Fragment for performing automatic homing
 */

public class HomingFragment extends Fragment {
    /**
     * The registered status receiver; this same object is unregistered on completion and in
     * onDestroyView.
     */
    private BroadcastReceiver calibrationStatusReceiver;
    /**
     * Holds the last receiver built by createCalibrationReceiver, which returns it.
     */
    private BroadcastReceiver calibrationReceiver;
    private Button homingButton;

    /**
     * Only the homing button's id is handled; clicks from any other view fall through the switch.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.run_homing_calibration_button:
                    startHoming();
                    break;
            }
        }
    };

    public HomingFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_homing, null);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(getString(R.string.automatic_homing_header));
        homingButton = (Button) rootView.findViewById(R.id.run_homing_calibration_button);
        // The receiver is registered here and unregistered once a completed status arrives, or
        // when the view is destroyed.
        calibrationStatusReceiver =
                createCalibrationReceiver("send_z_calibration_status");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(calibrationStatusReceiver,
                new IntentFilter("send_z_calibration_status"));

        // Each new view starts with the button enabled, whatever state an earlier view ended in.
        homingButton.setEnabled(true);
        homingButton.setOnClickListener(clickListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(calibrationStatusReceiver);
    }

    /**
     * Builds a receiver only for the status action; for any other action string it returns
     * whatever calibrationReceiver already holds, which is null on first use.
     */
    private BroadcastReceiver createCalibrationReceiver(String action){
        switch (action){
            case "send_z_calibration_status":
                calibrationReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A broadcast without the extra counts as not complete, so the receiver
                        // stays registered.
                        Boolean isCalibrationComplete = Boolean.valueOf(
                                intent.getBooleanExtra("z_calibration_status", false));
                        if (isCalibrationComplete) {
                            homingButton.setText(R.string.homing_complete);
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(calibrationStatusReceiver);
                        }
                    }
                };
                break;
        }
        return calibrationReceiver;
    }

    private void startHoming() {
        // The command is sent first, then the button is disabled so further taps don't send it
        // again; nothing in this class enables it again.
        PrinterManager.getInstance().getPrinterClient().sendZCalibrate();
        homingButton.setEnabled(false);
        homingButton.setText(R.string.homing_in_progress);
        homingButton.setBackgroundColor(getResources().getColor(R.color.mobile_background_dark));
    }
}
