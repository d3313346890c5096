/*
 * Shows the suspending screen. onCreateView inflates its layout and keeps the camera image view,
 * and showCameraBitmap draws each non-null bitmap into it. Both notification callbacks are empty,
 * so printer updates do not change this screen.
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

public class SuspendingFragment extends PrinterStatusFragment {
    /**
     * The tag is built from the class's simple name, so it follows the class if it is renamed.
     */
    public static final String TAG = SuspendingFragment.class.getSimpleName();
    private ImageView cameraImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_printer_status_suspending, null);
        cameraImageView = (ImageView) view.findViewById(R.id.cameraImageView);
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
        // Null bitmaps are ignored so the last frame stays, and the exception argument is not
        // used.
        if (bitmap != null) {
            cameraImageView.setImageBitmap(bitmap);
        }
    }
}
