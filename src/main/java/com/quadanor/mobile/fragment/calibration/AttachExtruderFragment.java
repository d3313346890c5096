/*
 * Shows whether the smart extruder is attached and lets the user ask the printer to load a tool
 * when it is not. On creation it binds the views, registers two local broadcast receivers and asks
 * the printer client for system information. Toolhead broadcasts then drive updateExtruderState
 * with the reported attached flag. A process-error broadcast carrying "No error" forces the
 * attached display. Both receivers live from onCreateView until onDestroyView.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.R;

public class AttachExtruderFragment extends Fragment {
    TextView titleView;
    TextView bodyView;
    ImageView imageView;
    Button button;
    BroadcastReceiver toolheadReceiver;
    BroadcastReceiver errorReceiver;
    private String lastError;

    /**
     * Starts as true and is overwritten by each toolhead broadcast; a broadcast without the
     * "toolhead_data" extra keeps the last known value, because the field itself is passed as the
     * default.
     */
    Boolean attached = true;

    /**
     * Shared click listener for the button, which updateExtruderState shows only in the detached
     * state, so the load command can only be sent while the extruder is reported as detached.
     */
    private Button.OnClickListener toolClickListener = new Button.OnClickListener(){
        public void onClick(View view){
            PrinterManager.getInstance().getPrinterClient().sendLoadPrintTool();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View calibrationView = inflater.inflate(R.layout.fragment_attach_extruder, null);

        titleView = (TextView) calibrationView.findViewById(R.id.descriptionHeader);
        bodyView = (TextView) calibrationView.findViewById(R.id.descriptionBody);
        imageView = (ImageView) calibrationView.findViewById(R.id.attachExtruderImage);
        button = (Button) calibrationView.findViewById(R.id.button);
        button.setOnClickListener(toolClickListener);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(getString(R.string.attach_extruder));

        toolheadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                attached = intent.getBooleanExtra("toolhead_data", attached);
                updateExtruderState(attached);
            }
        };

        // Get toolhead current process errors
        errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any error text other than exactly "No error" is stored in lastError but leaves
                // the display unchanged; only that exact text switches the screen to the attached
                // state.
                lastError = intent.getStringExtra("error");
                // If error is no current process error, update display
                if (lastError.equals("No error")) {
                    updateExtruderState(true);
                }
            }
        };
        // Both receivers are registered here and unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(errorReceiver, new IntentFilter("Send Process Error Data"));
        // Both receivers are registered before the system information request below, so a reply
        // broadcast that comes back right away still finds a listener.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(toolheadReceiver, new IntentFilter("Send Toolhead Data"));
        // Get Toolhead State
        PrinterManager.getInstance().getPrinterClient().sendGetSystemInformationCommand();

        return calibrationView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(errorReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(toolheadReceiver);
    }

    /**
     * Switches the title, body, image and button visibility together, so the four never disagree:
     * attached hides the load button, detached shows it.
     */
    private void updateExtruderState(boolean status) {

        if (status) {
            titleView.setText(R.string.smart_extruder_attached_title);
            bodyView.setText(R.string.smart_extruder_attached_body);
            imageView.setImageResource(R.drawable.graphic_dp_smartextruder_attached);
            button.setVisibility(View.GONE);
        } else {
            titleView.setText(R.string.smart_extruder_detached_title);
            bodyView.setText(R.string.smart_extruder_detached_body);
            imageView.setImageResource(R.drawable.graphic_dp_smartextruder_detached);
            button.setVisibility(View.VISIBLE);
        }
    }
}
