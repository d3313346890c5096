/*
 * Introduces Z calibration with the printer image chosen by the setup session, and on next tells
 * the active printer client to continue; the following screen is not opened here.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;

public class ZCalibrationIntroFragment extends Fragment {

    private View.OnClickListener nextButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.next_button) {
                // The id check limits the command to the next button, even if this listener is
                // attached elsewhere.
                PrinterManager.getInstance().getActivePrinterClient().sendContinueProcessCommand();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_z_calibration_intro, container, false);
        view.findViewById(R.id.next_button).setOnClickListener(nextButtonListener);
        ImageView imageView = (ImageView) view.findViewById(R.id.rounded_image_view);
        // Unlike on the unboxing screen, no color filter is applied here, so the image keeps its
        // own colors.
        imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), SetupSession.getInstance().getPrinterImageRes()));
        return view;
    }
}
