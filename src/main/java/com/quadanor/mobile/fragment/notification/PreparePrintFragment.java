/*
 * Shows the printer's preparation phase before printing starts. Each system or state notification
 * maps the current process step to a title and writes the current and target temperatures. Camera
 * frames from the base class arrive through showCameraBitmap. The view fields are filled in
 * onCreateView and must exist before any callback runs.
 */
package com.quadanor.mobile.fragment.notification;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.R;

public class PreparePrintFragment extends PrinterStatusFragment {

    private TextView titleView;
    private TextView messageView;
    private TextView tempView;
    private ImageView cameraView;

    public static final String TAG = "PreparePrintFragment";


    public PreparePrintFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without a parent, so its root layout parameters are not resolved
        // against a container.
        View v =  inflater.inflate(R.layout.fragment_printer_status_progress_prepare, null);

        titleView = (TextView) v.findViewById(R.id.prepare_title);
        tempView = (TextView) v.findViewById(R.id.prepare_temp);
        cameraView = (ImageView) v.findViewById(R.id.cameraImageView);
        messageView = (TextView) v.findViewById(R.id.prepare_message);

        return v;
    }


    /**
     * Maps the process step to a title string. kStepPositionFound and kStepHoming share the
     * "moving into position" text. Any step not listed shows the unknown-state label followed by "
     * - " and the enum constant's name.
     */
    @Override
    protected void onSystemNotification(PrinterSystemNotification notification) {
        String title = "";
        switch (notification.getProcessStep()) {
            case kStepStartSequence:
                title = getString(R.string.starting_print);
                break;
            case kStepPositionFound:
            case kStepHoming: {
                title = getString(R.string.step_moving_into_position);
                break;
            }
            case kStepCooling: {
                title = getString(R.string.step_cooling_extruder);
                break;
            }
            case kStepPreheatingFilament:
                title = getString(R.string.heating_extruder);
                break;
            case kStepSliceQueue: {
                String prefix = getString(R.string.slice_queued);
                // falls through to the heating message
            }
            case kStepPreheating:
                title = getString(R.string.step_heating_extruder);
                break;
            case kStepFinalHeating:
                title = getString(R.string.step_final_heating);
                break;
            case kStepCalibrating: {
                title = getString(R.string.step_calibrating);
                break;
            }
            case kStepCancelling: {
                title = getString(R.string.cancelling_print);
                break;
            }

            default:
                title = getString(R.string.unknown_state) + " - " + notification.getProcessStep().name();
                break;
        }
        // The title is parsed as HTML, so markup inside the string resources renders as styled
        // text.
        titleView.setText(Html.fromHtml(title));
        // Temperatures are boxed as Float and formatted through the temp and target resource
        // strings. The target value is shown in the message view.
        tempView.setText(getString(R.string.temp, Float.valueOf(notification.getTemperature())));
        messageView.setText(getString(R.string.target, Float.valueOf(notification.getTargetTemperature())));
    }

    /**
     * Uses the same step-to-title mapping and temperature display as onSystemNotification, for
     * state notifications.
     */
    @Override
    protected void onStateNotification(PrinterStateNotification notification) {
        String title = "";
        switch (notification.getProcessStep()) {
            case kStepStartSequence:
                title = getString(R.string.starting_print);
                break;
            case kStepPositionFound:
            case kStepHoming: {
                title = getString(R.string.step_moving_into_position);
                break;
            }
            case kStepCooling: {
                title = getString(R.string.step_cooling_extruder);
                break;
            }
            case kStepPreheatingFilament:
                title = getString(R.string.heating_extruder);
                break;
            case kStepSliceQueue: {
                String prefix = getString(R.string.slice_queued);
                // falls through to the heating message
            }
            case kStepPreheating:
                title = getString(R.string.step_heating_extruder);
                break;
            case kStepFinalHeating:
                title = getString(R.string.step_final_heating);
                break;
            case kStepCalibrating: {
                title = getString(R.string.step_calibrating);
                break;
            }
            case kStepCancelling: {
                title = getString(R.string.cancelling_print);
                break;
            }

            default:
                title = getString(R.string.unknown_state) + " - " + notification.getProcessStep().name();
                break;
        }
        titleView.setText(Html.fromHtml(title));
        tempView.setText(getString(R.string.temp, Float.valueOf(notification.getTemperature())));
        messageView.setText(getString(R.string.target, Float.valueOf(notification.getTargetTemperature())));
    }

    /**
     * A null bitmap leaves the last frame on screen. The exception argument is not used.
     */
    @Override
    protected void showCameraBitmap(Bitmap bitmap, Exception e) {
        if (bitmap != null) {
            cameraView.setImageBitmap(bitmap);
        }
    }
}
