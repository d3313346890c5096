/*
 * Shows the filament-loaded confirmation. When the view is built it colors the status ring blue,
 * tints the printer image white and records an analytics event. Tapping Next tells the active
 * printer client to continue its process.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.graphics.PorterDuff;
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

public class LoadFilamentCompleteFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load_filament_complete, container, false);

        view.findViewById(R.id.next_button).setOnClickListener(nextClickListener);

        // Color the progress ring blue for completion
        View shape = view.findViewById(R.id.dial_status_ring);
        // The cast assumes the ring's background is a GradientDrawable shape. setStroke then
        // changes that drawable in place to a 24-pixel blue outline.
        GradientDrawable drawable = (GradientDrawable) shape.getBackground();
        drawable.setStroke(24, ContextCompat.getColor(getActivity(), R.color.status_ring_blue));

        View image = view.findViewById(R.id.rounded_image_view);
        ((ImageView) image).setColorFilter(
                ContextCompat.getColor(getActivity(), android.R.color.white), PorterDuff.Mode.SRC_IN);

        // This is logged every time the view is created, so rebuilding the view records the event
        // again.
        Analytics.getInstance().trackEvent(getActivity(), "FRE Load Filament Completed", null);

        return view;
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The id check keeps the listener from acting if it is ever attached to a different
            // view.
            if (R.id.next_button == v.getId()) {
                PrinterManager.getInstance().getActivePrinterClient().sendContinueProcessCommand();
            }
        }
    };
}
