/*
 * Shows extruder heating progress during preheat by overriding the notification callbacks of
 * PrinterStatusFragment, which write the current and target temperatures into the text views.
 * Those views are assigned in onCreateView, so both callbacks need the view to exist before they
 * run. A gray spinner turns while the screen is shown and is cleared in onPause, and the next
 * button is disabled here.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.R;
import com.quadanor.mobile.fragment.notification.PrinterStatusFragment;

public class PreheatFragment extends PrinterStatusFragment {

    private TextView filamentPrepHeader;
    private TextView currentTemp;
    private TextView targetTemp;
    private ImageView statusAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zcal_preheat, container, false);
        filamentPrepHeader = (TextView)view.findViewById(R.id.filament_prep_header);
        currentTemp = (TextView)view.findViewById(R.id.current_temp);
        targetTemp = (TextView)view.findViewById(R.id.target_temp);
        View nextButton = view.findViewById(R.id.next_button);
        nextButton.setEnabled(false);
        Animation animation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.spinner_rotate);
        statusAnimation = (ImageView) view.findViewById(R.id.status_animation);
        int grayColor = ContextCompat.getColor(getActivity(), R.color.status_ring_gray);
        // SRC_IN paints every non-transparent pixel of the spinner image gray, which keeps its
        // shape but drops its own colors.
        statusAnimation.setColorFilter(grayColor, android.graphics.PorterDuff.Mode.SRC_IN);
        statusAnimation.startAnimation(animation);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the rotation started in onCreateView so that it does not keep running while the
        // screen is paused.
        statusAnimation.clearAnimation();
    }

    @Override
    protected void onSystemNotification(PrinterSystemNotification notification) {
        String stateString = "";
        String processStep = "";
        // Maps the process step to a label: the four heating steps read as heating the extruder;
        // cancelling, cleanup and done read as finishing up; any other step gets the unknown-state
        // label with the step's enum name appended.
        switch(notification.getProcessStep()) {
            case kStepRunning:
            case kStepPreheating:
            case kStepPreheatingFilament:
            case kZCalibrationPreheating:
                processStep = getString(R.string.heating_extruder);
                break;
            case kStepCancelling:
            case kStepCleaningUp:
            case kStepDone:
                processStep = getString(R.string.finishing_up);
                break;
            default:
                processStep = getString(R.string.unknown_state);
                stateString = processStep + " - " + notification.getProcessStep().name();
        }
        float temperature = notification.getTemperature();
        float targetTemperature = notification.getTargetTemperature();
        // Both readings are passed as format arguments to the temp and target string resources, so
        // their number formatting comes from those strings.
        currentTemp.setText(getString(R.string.temp, temperature));
        targetTemp.setText(getString(R.string.target, targetTemperature));
    }

    @Override
    protected void onStateNotification(PrinterStateNotification notification) {
        String stateString = "";
        String processStep = "";
        // This is the same mapping as in onSystemNotification, except that kStepDone is not
        // listed, so a done step takes the default branch here.
        switch(notification.getProcessStep()) {
            case kStepRunning:
            case kStepPreheating:
            case kStepPreheatingFilament:
            case kZCalibrationPreheating:
                processStep = getString(R.string.heating_extruder);
                break;
            case kStepCancelling:
            case kStepCleaningUp:
                processStep = getString(R.string.finishing_up);
                break;
            default:
                processStep = getString(R.string.unknown_state);
                stateString = processStep + " - " + notification.getProcessStep().name();
        }
        float temperature = notification.getTemperature();
        float targetTemperature = notification.getTargetTemperature();
        currentTemp.setText(getString(R.string.temp, temperature));
        targetTemp.setText(getString(R.string.target, targetTemperature));
    }

    @Override
    protected void showCameraBitmap(Bitmap bitmap, Exception err) {

    }
}
