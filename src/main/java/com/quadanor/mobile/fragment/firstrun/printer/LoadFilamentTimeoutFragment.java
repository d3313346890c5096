/*
 * Shows the filament-loading timeout screen. Its only action is the Next button, which asks the
 * active printer client to retry.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.R;

public class LoadFilamentTimeoutFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load_filament_timeout, container, false);

        view.findViewById(R.id.next_button).setOnClickListener(retryClickListener);

        return view;
    }

    /**
     * This listener is bound to next_button in onCreateView. It sends a retry, not the continue
     * command that the intro and completion screens send.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.next_button == v.getId()) {
                PrinterManager.getInstance().getActivePrinterClient().sendRetry();
            }
        }
    };
}
