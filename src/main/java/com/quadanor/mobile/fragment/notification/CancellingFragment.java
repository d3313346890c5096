/*
 * Shows the cancelling screen and keeps its camera image updated from incoming stills. Printer
 * state and system notifications change nothing.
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

public class CancellingFragment extends PrinterStatusFragment {

    public static final String TAG = "CancellingFragment";

    private ImageView cameraView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_printer_status_progress_cancelling, null);
        // Must be bound here, because showCameraBitmap writes into it without a null check.
        cameraView = (ImageView) view.findViewById(R.id.cameraImageView);

        return view;
    }

    @Override
    protected void showCameraBitmap(Bitmap stillImage, Exception e) {
        // Null frames are skipped and the previous image stays in place. The exception argument is
        // not read.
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
