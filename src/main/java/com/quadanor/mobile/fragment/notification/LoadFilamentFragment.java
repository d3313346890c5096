/*
 * Shows the filament-loading screen with live camera stills. State and system notifications leave
 * the screen unchanged.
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

public class LoadFilamentFragment extends PrinterStatusFragment {

    public static final String TAG = "LoadFilamentFragment";

    private ImageView cameraView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_printer_status_load_filament, null);

        // Must be bound here, because showCameraBitmap writes into it without a null check.
        cameraView = (ImageView) view.findViewById(R.id.cameraImageView);

        return view;
    }

    @Override
    protected void showCameraBitmap(Bitmap stillImage, Exception e) {
        // A null frame is ignored, so the last image stays. The exception argument is unused.
        if (stillImage != null) {
            cameraView.setImageBitmap(stillImage);
        }
    }

    /**
     * Nothing on this screen depends on the contents of a notification.
     */
    @Override
    protected void onStateNotification(PrinterStateNotification stateNotification) {

    }

    @Override
    protected void onSystemNotification(PrinterSystemNotification systemNotification) {

    }

}
