/*
 * Shows the Z-calibration error screen and, when try again is tapped, asks the active printer
 * client to retry; the screen itself is not replaced here.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.R;

public class RetryCalibrationFragment extends Fragment {
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The id check limits the action to the try-again button, even if this listener is
            // attached to other views.
            if(id == R.id.try_again_button) {
                PrinterManager.getInstance().getActivePrinterClient().sendRetry();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_z_calibration_error,
                container, false);
        view.findViewById(R.id.try_again_button).setOnClickListener(retryClickListener);
        return view;
    }
}
