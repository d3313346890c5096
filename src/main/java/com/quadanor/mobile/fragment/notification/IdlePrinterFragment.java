/*
 * Shows the idle printer screen: a camera image and a picture of the connected printer model.
 * onCreate stores the printer client from the PrinterManager singleton, and onCreateView, which
 * Android calls after onCreate, uses that client to pick the printer drawable. Notification
 * callbacks are empty, so after creation only camera bitmaps update the view.
 */
package com.quadanor.mobile.fragment.notification;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.makeramen.RoundedImageView;
import com.quadanor.api.printing.PrinterClient;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.R;

public class IdlePrinterFragment extends PrinterStatusFragment {

    public static final String TAG = "IdlePrinterFragment";
    private PrinterClient printerClient;
    private ImageView cameraImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because printerImageRes reads it during onCreateView, which runs after
        // onCreate.
        printerClient = PrinterManager.getInstance().getPrinterClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_printer_status_progress_idle, null);
        cameraImageView = (ImageView) view.findViewById(R.id.cameraImageView);

        RoundedImageView roundedImageView = (RoundedImageView) view.findViewById(R.id.rounded_image_view);
        // Set once when the view is created; a later change of machine type shows only after the
        // view is recreated.
        roundedImageView.setImageResource(printerImageRes());

        return view;
    }

    @Override
    protected void onSystemNotification(PrinterSystemNotification systemNotification) {
    }

    @Override
    protected void onStateNotification(PrinterStateNotification stateNotification) {

    }

    @Override
    protected void showCameraBitmap(Bitmap bitmap, Exception e) {
        if (bitmap != null) {
            cameraImageView.setImageBitmap(bitmap);
        }
    }

    // Picks the printer drawable matching the client's machine type.
    private int printerImageRes() {
        // machineType must be non-null, because equals is called on it rather than on the constant
        // strings.
        String machineType = printerClient.getPrinter().getMachineType();

        // Each check compares against the enum constant's toString(), so the machine type string
        // has to match it exactly, case included.
        if (machineType.equals(Printer.PrinterType.kReplicatorPlus.toString())){
            return R.drawable.printer_rep5_plus;
        }
        if (machineType.equals(Printer.PrinterType.kReplicator.toString())) {
            return R.drawable.printer_rep5;
        }
        if (machineType.equals(Printer.PrinterType.kReplicatorMini.toString())) {
            return R.drawable.printer_mini;
        }
        if (machineType.equals(Printer.PrinterType.kReplicatorMini2.toString())) {
            return R.drawable.printer_mini_plus;
        }
        if (machineType.equals(Printer.PrinterType.kReplicatorZ18.toString())) {
            return R.drawable.printer_z18;
        }

        // Any type not listed above gets the same drawable as kReplicator.
        return R.drawable.printer_rep5;
    }
}
