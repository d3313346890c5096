/*
 * Shows the screen that follows filament unloading. onCreateView inflates its layout, keeps the
 * camera image view so later bitmaps can be drawn into it, and wires a done button that closes the
 * host activity. Both notification callbacks are empty, so printer updates change nothing here
 * beyond the camera image.
 */
package com.quadanor.mobile.fragment.notification;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.R;

public class FilamentUnloadingDoneFragment extends PrinterStatusFragment {

    public static final String TAG = "FilamentUnloadingDoneFragment";
    private ImageView cameraImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_printer_filament_unloading_done, null);
        cameraImageView = (ImageView) view.findViewById(R.id.cameraImageView);

        View printingDoneButton = view.findViewById(R.id.btn_printing_done);
        printingDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity rather than swapping fragments; getActivity()
                // must be non-null when the click arrives.
                getActivity().finish();
            }
        });

        // The pause and filament buttons from this layout are disabled so they cannot be pressed
        // on this screen.
        view.findViewById(R.id.btn_printing_pause).setEnabled(false);
        view.findViewById(R.id.btn_printing_filament).setEnabled(false);

        return view;
    }

    @Override
    protected void onStateNotification(PrinterStateNotification stateNotification) {

    }

    @Override
    protected void onSystemNotification(PrinterSystemNotification systemNotification) {

    }

    @Override
    protected void showCameraBitmap(Bitmap bitmap, Exception e) {
        // A null bitmap leaves the previous image in place, and the exception argument is ignored.
        if (bitmap != null) {
            cameraImageView.setImageBitmap(bitmap);
        }
    }
}
