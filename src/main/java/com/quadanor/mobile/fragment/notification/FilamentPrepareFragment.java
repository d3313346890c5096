/*
 * Shows filament-preparation progress: a status line, the current and target temperatures and
 * camera stills. Both notification handlers map the process step to one of three texts: a bold
 * heating message, a finishing message, or an unknown-state text that names the step. Each handler
 * then fills the two temperature views from the same notification.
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

public class FilamentPrepareFragment extends PrinterStatusFragment {

    public static final String TAG = "FilamentPrepareFragment";

    private TextView detailView;
    private TextView currentTempView;
    private ImageView cameraView;

    private TextView targetTempView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_filament_prepare, null);

        detailView = (TextView) view.findViewById(R.id.filament_prep_detail);
        currentTempView = (TextView) view.findViewById(R.id.current_temp);
        cameraView = (ImageView) view.findViewById(R.id.cameraImageView);
        targetTempView = (TextView) view.findViewById(R.id.target_temp);

        return view;
    }

    @Override
    protected void onSystemNotification(PrinterSystemNotification systemNotification) {

        String detailText;

        // Running and both preheating steps show the heating message wrapped in <b> tags, which
        // Html.fromHtml renders bold. Cancelling, cleaning up and done show the finishing message.
        switch (systemNotification.getProcessStep()) {
            case kStepRunning:
            case kStepPreheating:
            case kStepPreheatingFilament:
                detailText = "<b>" + getString(R.string.heating_extruder) + "</b>";
                break;

            case kStepCancelling:
            case kStepCleaningUp:
            case kStepDone:
                detailText = getString(R.string.finishing_up);
                break;

            default:
                // Any other step shows the unknown-state text, followed by " - " and the step's
                // enum name.
                detailText = getString(R.string.unknown_state) + " - " + systemNotification.getProcessStep().name();
        }
        detailView.setText(Html.fromHtml(detailText));
        // getString formats the temperature into the R.string.temp pattern. The result replaces
        // the view's text on every notification.
        currentTempView.setText(getString(R.string.temp, systemNotification.getTemperature()));

        targetTempView.setText(getString(R.string.target, systemNotification.getTargetTemperature()));

    }

    @Override
    protected void onStateNotification(PrinterStateNotification stateNotification) {

        String detailText;

        switch (stateNotification.getProcessStep()) {
            case kStepRunning:
            case kStepPreheating:
            case kStepPreheatingFilament:
                detailText = "<b>" + getString(R.string.heating_extruder) + "</b>";
                break;

            case kStepCancelling:
            case kStepCleaningUp:
                // Unlike the system handler, this switch does not list kStepDone. A done step
                // therefore reaches the default branch and shows the unknown-state text.
                detailText = getString(R.string.finishing_up);
                break;

            default:
                detailText = getString(R.string.unknown_state) + " - " + stateNotification.getProcessStep().name();
        }
        detailView.setText(Html.fromHtml(detailText));
        currentTempView.setText(getString(R.string.temp, stateNotification.getTemperature()));
        targetTempView.setText(getString(R.string.target, stateNotification.getTargetTemperature()));
    }

    @Override
    protected void showCameraBitmap(Bitmap stillImage, Exception e) {
        // Null frames leave the last image showing.
        if (stillImage != null) {
            cameraView.setImageBitmap(stillImage);
        }
    }

}
