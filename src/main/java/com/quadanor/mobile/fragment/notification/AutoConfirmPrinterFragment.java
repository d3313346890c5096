/*
 * Shows a printer-ready screen with a spinning connection icon and camera stills. The ready
 * message depends on the default printer's machine type. Incoming camera frames replace the still
 * image, while state and system notifications are ignored.
 */
package com.quadanor.mobile.fragment.notification;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;

public class AutoConfirmPrinterFragment extends PrinterStatusFragment {

    public static final String TAG = "AutoConfirmPrinterFragment";

    /**
     * Set in onCreateView. showCameraBitmap writes into it without a null check, so the view must
     * exist before frames arrive.
     */
    private ImageView cameraView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.fragment_printer_status_auto_confirm_printer, null);
        cameraView = (ImageView) view.findViewById(R.id.cameraImageView);

        QuadaNorMobileApp app = (QuadaNorMobileApp) getActivity().getApplication();
        Printer printer = app.getPrinterManager().getDefaultPrinter();

        TextView infoView = (TextView) view.findViewById(R.id.confirm_bot_info_textview);

        // The machine type string is compared with the names of the two Mini type IDs. Either one
        // selects the Mini text, and any other type gets the general ready text.
        if (
            printer.getMachineType().equals(Printer.PrinterTypeID.kReplicatorMini.toString()) ||
            printer.getMachineType().equals(Printer.PrinterTypeID.kReplicatorMini2.toString())
        ) {
            infoView.setText(R.string.printer_ready_mini);
        } else {
            infoView.setText(R.string.printer_ready);
        }
        
        // Turns the icon from 180 to 359 degrees about its centre in 500 ms, then restarts from
        // 180 without end, since a repeat count of -1 is INFINITE. The result is a continuous spin
        // that jumps back at each cycle.
        RotateAnimation rotateAnimation = new RotateAnimation(180.0f, 359.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(500L);
        rotateAnimation.setRepeatCount(-1);
        rotateAnimation.setRepeatMode(RotateAnimation.RESTART);

        View movingImageView = view.findViewById(R.id.ic_connection_wifi_animated);
        movingImageView.startAnimation(rotateAnimation);

        return view;
    }

    @Override
    protected void showCameraBitmap(Bitmap stillImage, Exception e) {
        // A null frame is ignored, so the last good image stays on screen. The exception argument
        // is not used.
        if (stillImage != null) {
            cameraView.setImageBitmap(stillImage);
        }
    }

    @Override
    protected void onStateNotification(PrinterStateNotification stateNotification) {

    }

    @Override
    protected void onSystemNotification(PrinterSystemNotification systemNotification) {

    }

}
