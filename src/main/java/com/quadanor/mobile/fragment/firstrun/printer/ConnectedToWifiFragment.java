/*
 * Inflates the step's layout and wires its next button to send the active printer client a
 * continue-process command; the screen itself waits for no reply.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.R;

/**
 * Setup screen once the printer is on the Wi-Fi network; next_button advances the printer's
 * process to the preparation steps.
 */
public class ConnectedToWifiFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connected_to_wifi, container, false);

        view.findViewById(R.id.next_button).setOnClickListener(nextClickListener);
        return view;
    }

    /**
     * Set in a field initializer, so the listener exists before onCreateView wires it; the id
     * check passes only for next_button.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.next_button == v.getId()) {
                PrinterManager.getInstance().getActivePrinterClient().sendContinueProcessCommand();
            }
        }
    };
}
