/*
 * Shows the finished Z-calibration state with a blue status ring and a white image, logs the
 * completion event, and on next tells the active printer client to continue without changing
 * screens itself.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;

public class ZCalibrationCompleteFragment extends Fragment {
    private View.OnClickListener nextButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.next_button) {
                PrinterManager.getInstance().getActivePrinterClient().sendContinueProcessCommand();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_z_calibration_complete,
                container, false);
        view.findViewById(R.id.next_button).setOnClickListener(nextButtonListener);
        View dialStatusRing = view.findViewById(R.id.dial_status_ring);
        Drawable background = dialStatusRing.getBackground();
        // The cast needs the ring background to be a GradientDrawable; otherwise
        // ClassCastException is thrown while the view is built.
        GradientDrawable shape = (GradientDrawable)background;
        // The stroke width of 24 is in pixels and does not scale with density.
        shape.setStroke(24, ContextCompat.getColor(getActivity(), R.color.status_ring_blue));

        ImageView imageView = (ImageView) view.findViewById(R.id.rounded_image_view);
        int whiteColor = ContextCompat.getColor(getActivity(), android.R.color.white);
        imageView.setColorFilter(whiteColor, android.graphics.PorterDuff.Mode.SRC_IN);
        // This is logged from onCreateView, so coming back to this view from the back stack logs
        // it again.
        Analytics.getInstance().logEvent(getActivity(), "FRE Z-Calibration Completed", null);
        return view;
    }
}
