/*
 * Shows a printer error. The error text view is filled from whichever notification arrives, system
 * or state, each replacing the previous message, and the camera view shows the latest non-null
 * bitmap. Both view fields are set in onCreateView, so notifications must not reach this fragment
 * before its view exists.
 */
package com.quadanor.mobile.fragment.notification;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.R;

public class PrinterErrorFragment extends PrinterStatusFragment {
    public static final String TAG = "PrinterErrorFragment";

    private TextView errorTextView;
    private ImageView cameraImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_printer_error, null);
        cameraImageView = (ImageView) view.findViewById(R.id.cameraImageView);
        errorTextView = (TextView) view.findViewById(R.id.error_textview);
        return view;
    }

    @Override
    protected void onSystemNotification(PrinterSystemNotification systemNotification) {
        String errorMessage = systemNotification.getErrorMessage();
        // A null message is passed on as is; TextView shows null as empty text.
        errorTextView.setText(errorMessage);
    }

    @Override
    protected void onStateNotification(PrinterStateNotification stateNotification) {
        errorTextView.setText(stateNotification.getErrorMessage());
    }

    @Override
    protected void showCameraBitmap(Bitmap bitmap, Exception e) {
        // Null bitmaps are skipped, keeping the last frame on screen.
        if (bitmap != null) {
            cameraImageView.setImageBitmap(bitmap);
        }
    }
}
