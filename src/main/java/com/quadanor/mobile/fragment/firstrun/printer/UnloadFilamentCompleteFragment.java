/*
 * Shows the unload-complete state with a solid blue status ring and a white-tinted image, and on
 * next tells the active printer client to continue; no screen transaction happens here.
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
import com.quadanor.mobile.R;

public class UnloadFilamentCompleteFragment extends Fragment {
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
        View view = inflater.inflate(R.layout.fragment_unload_filament_complete,
                container, false);
        view.findViewById(R.id.next_button).setOnClickListener(nextButtonListener);
        View dialStatusRing = view.findViewById(R.id.dial_status_ring);
        Drawable background = dialStatusRing.getBackground();
        // The cast requires the ring's background to be a GradientDrawable; any other background
        // type throws ClassCastException while the view is built.
        GradientDrawable shape = (GradientDrawable)background;
        // setStroke takes its width in pixels, so 24 is not scaled for screen density.
        shape.setStroke(24, ContextCompat.getColor(getActivity(), R.color.status_ring_blue));

        ImageView imageView = (ImageView) view.findViewById(R.id.rounded_image_view);
        int whiteColor = ContextCompat.getColor(getActivity(), android.R.color.white);
        // SRC_IN turns every visible pixel of the image white while keeping its outline.
        imageView.setColorFilter(whiteColor, android.graphics.PorterDuff.Mode.SRC_IN);

        return view;
    }
}
