/*
 * Shows a print-complete status with the file name and elapsed time, refreshed from each system or
 * state notification. Camera frames supplied by the base class are drawn into the image view. All
 * views are cached in onCreateView and must exist before notifications arrive.
 */
package com.quadanor.mobile.fragment.notification;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanor.api.printing.model.PrinterResponse;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.R;

public class PrintCompleteStatusFragment extends PrinterStatusFragment {

    public static final String TAG = PrintCompleteStatusFragment.class.getSimpleName();
    View rootView;
    ImageView cameraView;
    TextView titleView, timeView;

    public PrintCompleteStatusFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is inflated without a parent container.
        rootView = inflater.inflate(R.layout.fragment_printer_status_print_complete, null);

        titleView = (TextView) rootView.findViewById(R.id.printingTextView);
        timeView = (TextView) rootView.findViewById(R.id.timeTextView);

        cameraView = (ImageView) rootView.findViewById(R.id.cameraImageView);

        return rootView;

    }


    @Override
    protected void onSystemNotification(PrinterSystemNotification notification) {
        PrinterResponse.Process process = notification.getCurrentProcess();
        if (process == null) {
            return;
        }

        // The ".quadanor" extension is stripped before upper-casing. getFilename() must be
        // non-null here.
        String formattedPrintingText = getString(R.string.finished_printing_of, process.getFilename().replace(".quadanor", "").toUpperCase());
        titleView.setText(formattedPrintingText);

        // Elapsed seconds are rounded and split into hh:mm:ss. For example, 59.6 rounds to 60 and
        // shows as "00:01:00".
        int seconds = Math.round(process.elapsedTime);
        int hours = (int)Math.floor(seconds / (60 * 60));
        int min = (int)Math.floor((seconds % (60 * 60)) / 60.0);
        int sec = seconds % 60;
        String time = String.format("%02d:%02d:%02d", hours, min, sec);
        timeView.setText(time);
    }

    @Override
    protected void onStateNotification(PrinterStateNotification notification) {
        // Same title and time handling as onSystemNotification, driven by state notifications. The
        // file name must again be non-null.
        PrinterResponse.Process process = notification.getCurrentProcess();
        if (process == null) {
            return;
        }

        String formattedPrintingText = getString(R.string.finished_printing_of, process.getFilename().replace(".quadanor", "").toUpperCase());
        titleView.setText(formattedPrintingText);

        int seconds = Math.round(process.elapsedTime);
        int hours = (int)Math.floor(seconds / (60 * 60));
        int min = (int)Math.floor((seconds % (60 * 60)) / 60.0);
        int sec = seconds % 60;
        String time = String.format("%02d:%02d:%02d", hours, min, sec);
        timeView.setText(time);
    }

    /**
     * A null bitmap keeps the previous frame. The exception is ignored.
     */
    @Override
    protected void showCameraBitmap(Bitmap bitmap, Exception e) {
        if (bitmap != null) {
            cameraView.setImageBitmap(bitmap);
        }
    }
}
