/*
 * Shows the confirm-on-printer screen and logs a "Print Started" analytics event when the latest
 * printer notification carries a current process. onCreateView picks an image and message for Mini
 * or other printer types and starts a spinning connection icon. It then reads the active client's
 * latest notification. From it, the code records the printer details, print id, elapsed and
 * estimated times and filament mass. The notification callbacks do nothing here.
 */
package com.quadanor.mobile.fragment.notification;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterNotification;
import com.quadanor.api.printing.model.PrinterResponse;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmPrinterFragment extends PrinterStatusReceiverFragment {

    public static final String TAG = "ConfirmPrinterFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.fragment_printer_status_confirm_printer, null);

        QuadaNorMobileApp app = (QuadaNorMobileApp) getActivity().getApplication();
        Printer printer = app.getPrinterManager().getDefaultPrinter();

        TextView infoView = (TextView) view.findViewById(R.id.confirm_bot_info_textview);

        // Either Mini type ID selects the Mini graphic and text. Every other machine type gets the
        // other graphic and the general message.
        if (
            printer.getMachineType().equals(Printer.PrinterTypeID.kReplicatorMini.toString()) ||
            printer.getMachineType().equals(Printer.PrinterTypeID.kReplicatorMini2.toString())
        ) {
            ImageView imageView = (ImageView) view.findViewById(R.id.confirm_bot_imageview);
            imageView.setImageResource(R.drawable.graphic_printing_confirm_mini);

            infoView.setText(R.string.printer_ready_mini);
        } else {
            ImageView imageView = (ImageView) view.findViewById(R.id.confirm_bot_imageview);
            imageView.setImageResource(R.drawable.graphic_printing_confirm_rep5);

            infoView.setText(R.string.printer_ready);
        }
        
        // Spins from 180 to 359 degrees around the centre, with 500 ms per cycle. The animation
        // repeats without end and restarts from 180 each time.
        RotateAnimation rotateAnimation = new RotateAnimation(180.0f, 359.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(500L);
        rotateAnimation.setRepeatCount(-1);
        rotateAnimation.setRepeatMode(RotateAnimation.RESTART);

        View movingImageView = view.findViewById(R.id.ic_connection_wifi_animated);
        movingImageView.startAnimation(rotateAnimation);

        // Logs details of the printer and the current print when one is running
        PrinterNotification lastPrinterNotification = PrinterManager.getInstance().getActivePrinterClient()
                .getLatestPrinterNotification();

        // Nothing is logged when no notification has arrived yet or when it carries no process.
        // The active printer client must exist, because its latest notification is read without a
        // null check.
        if (lastPrinterNotification != null && lastPrinterNotification.getCurrentProcess() != null) {
            PrinterResponse.Process process = lastPrinterNotification.getCurrentProcess();

            if (process != null) {

                JSONObject eventValue = new JSONObject();

                Printer reference = null;
                try {
                    reference = PrinterManager.getInstance().getDefaultPrinter();

                    // Printer fields are added only when a default printer is found. The print
                    // fields below are added either way.
                    if (reference != null) {
                        // Retrieve printer extruder/toolhead ID, firmware version, and machine type
                        eventValue.put("printer_type", reference.getMachineType());
                        eventValue.put("firmware_version", reference.getFirmwareVersion());
                        eventValue.put("extruder_id", reference.getToolID());
                    }

                    eventValue.put("print_id", process.id);
                    // Elapsed seconds become hours:minutes:seconds without zero padding. For
                    // example, 3725 gives 1, then 62 % 60 = 2, then 5, which makes "1:2:5".
                    eventValue.put("elapsed_print_time", process.elapsedTime / 3600 + ":" + ((process.elapsedTime / 60) % 60) + ":" + (process.elapsedTime % 60));
                    // The estimate in whole seconds, the same way, e.g. 5400 gives "1:30:0".
                    eventValue.put("estimated_print_time", (int) process.timeEstimation / 3600 + ":" + (((int) process.timeEstimation / 60) % 60) + ":" + ((int) process.timeEstimation % 60));
                    // The mass is stored as text, with "g" appended to its string form.
                    eventValue.put("filament_usage", process.extrusionMassGrams + "g");

                } catch (NullPointerException e) {
                    // After either exception the event is still logged below, with only the fields
                    // that were put before the failure.
                    Log.e(TAG, "Exception trying to get printer details :>" + reference);
                } catch (JSONException e) {
                    Log.e(TAG, "Exception trying to get printer details :> " + reference);
                }
                // This runs each time the view is created, so a recreated view logs the event
                // again.
                Analytics.getInstance().logEvent(getActivity(), "Print Started", eventValue);
            }
        }


        return view;
    }

    /**
     * After creation the screen does not react to printer notifications.
     */
    @Override
    protected void onStateNotification(PrinterStateNotification stateNotification) {

    }

    @Override
    protected void onSystemNotification(PrinterSystemNotification systemNotification) {

    }

}
