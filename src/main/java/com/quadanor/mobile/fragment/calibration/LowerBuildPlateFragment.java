/*
 * Shows one button that asks the printer client to lower the build plate; the fragment keeps no
 * state and listens for no replies.
 */
package com.quadanor.mobile.fragment.calibration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.R;

public class LowerBuildPlateFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View lowerBuildPlateView = inflater.inflate(R.layout.fragment_lower_build_plate, null);
        Button button = (Button) lowerBuildPlateView.findViewById(R.id.button);

        // Each tap sends the command again; nothing here disables the button or waits for the
        // printer to finish.
        button.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View view) {
                PrinterManager.getInstance().getPrinterClient().sendLowerBuildPlate();
            }
        });

        return lowerBuildPlateView;
    }

}
