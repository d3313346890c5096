/*
 * Shows the pre-print preparation screen. It has a header naming which of three setup stages the
 * printer is in, a detail line, the current and target temperatures, and the latest camera frame.
 * Both notification hooks inherited from PrinterStatusFragment run the same switch from process
 * step to header and detail strings. They render those strings through Html.fromHtml and then
 * format the two temperatures. Camera bitmaps arrive through showCameraBitmap and replace the
 * image only when one is present.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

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
import com.quadanor.mobile.fragment.notification.PrinterStatusFragment;

/*
 * There are three different pre-print filament preparation states to show:
 *
 * 1) Getting ready - step 1: while preheating and cooling
 * 2) Getting ready - step 2: while moving into position
 * 3) Getting ready - step 3: final heating
 */
public class FilamentPrepPrintingFragment extends PrinterStatusFragment {
    /**
     * These fields are assigned in onCreateView, and the notification and camera hooks write to
     * them without null checks, so they assume the view already exists.
     */
    private TextView headerText;
    private TextView detailText;
    private TextView currentTempText;
    private TextView targetTempText;
    private ImageView cameraImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root the view comes back unattached and its root layout attributes have no
        // parent to resolve against. The fragment adds it to the container afterwards.
        View view = inflater.inflate(R.layout.fragment_fre_prep_printing, null);

        headerText = (TextView) view.findViewById(R.id.filament_prep_header);
        detailText = (TextView) view.findViewById(R.id.filament_prep_detail);
        currentTempText = (TextView) view.findViewById(R.id.current_temp);
        targetTempText = (TextView) view.findViewById(R.id.target_temp);
        cameraImage = (ImageView) view.findViewById(R.id.cameraImageView);

        return view;
    }

    @Override
    protected void onSystemNotification(PrinterSystemNotification note) {
        String header;
        String detail;
        
        // Slice queue, start sequence and preheating map to stage 1 heating, and cooling maps to
        // stage 1 cooling. Homing, calibrating and position found map to stage 2, and final
        // heating maps to stage 3. Cancelling keeps the plain getting-ready header.
        switch(note.getProcessStep()) {
            case kStepSliceQueue:
            case kStepStartSequence:
            case kStepPreheating: {
                header = getString(R.string.getting_ready_step_1);
                detail = getString(R.string.heating);
                break;
            } case kStepCooling: {
                header = getString(R.string.getting_ready_step_1);
                detail = getString(R.string.cooling);
                break;
            } case kStepHoming:
              case kStepCalibrating:
              case kStepPositionFound: {
                header = getString(R.string.getting_ready_step_2);
                detail = getString(R.string.moving_into_position);
                break;
            } case kStepFinalHeating: {
                header = getString(R.string.getting_ready_step_3);
                detail = getString(R.string.final_heating);
                break;
            } case kStepCancelling: {
                header = getString(R.string.getting_ready);
                detail = getString(R.string.cancelling);
                break;
            } case kStepPreheatingFilament:{
                header = getString(R.string.empty_space);
                detail = getString(R.string.heating_extruder);
                break;
            } default: {
                header = getString(R.string.empty_space);
                // Unlisted steps, kStepDone among them, show the unknown_state text followed by "
                // - " and the enum constant name.
                detail = getString(R.string.unknown_state) + " - " + note.getProcessStep().name();
                break;
            }
        }
        
        // The strings are parsed as HTML, so resources may carry markup, and a literal angle
        // bracket in one of them would be read as a tag.
        headerText.setText(Html.fromHtml(header));
        detailText.setText(Html.fromHtml(detail));
        // The temperatures go in as format arguments of the temp and target resources.
        currentTempText.setText(getString(R.string.temp, note.getTemperature()));
        targetTempText.setText(getString(R.string.target, note.getTargetTemperature()));
    }

    /**
     * This runs the same switch as onSystemNotification, case for case. A change to one has to be
     * copied to the other, or the two notification kinds will show different text for the same
     * step.
     */
    @Override
    protected void onStateNotification(PrinterStateNotification note) {
        String header;
        String detail;

        switch(note.getProcessStep()) {
            case kStepSliceQueue:
            case kStepStartSequence:
            case kStepPreheating: {
                header = getString(R.string.getting_ready_step_1);
                detail = getString(R.string.heating);
                break;
            } case kStepCooling: {
                header = getString(R.string.getting_ready_step_1);
                detail = getString(R.string.cooling);
                break;
            } case kStepHoming:
              case kStepCalibrating:
              case kStepPositionFound: {
                header = getString(R.string.getting_ready_step_2);
                detail = getString(R.string.moving_into_position);
                break;
            } case kStepFinalHeating: {
                header = getString(R.string.getting_ready_step_3);
                detail = getString(R.string.final_heating);
                break;
            } case kStepCancelling: {
                header = getString(R.string.getting_ready);
                detail = getString(R.string.cancelling);
                break;
            } case kStepPreheatingFilament:{
                header = getString(R.string.empty_space);
                detail = getString(R.string.heating_extruder);
                break;
            } default: {
                header = getString(R.string.empty_space);
                detail = getString(R.string.unknown_state) + " - " + note.getProcessStep().name();
                break;
            }
        }

        headerText.setText(Html.fromHtml(header));
		detailText.setText(Html.fromHtml(detail));
        currentTempText.setText(getString(R.string.temp, note.getTemperature()));
        targetTempText.setText(getString(R.string.target, note.getTargetTemperature()));
    }

    /**
     * A null bitmap leaves the last frame on screen, and the exception argument is never looked
     * at.
     */
    @Override
    protected void showCameraBitmap(Bitmap bitmap, Exception exception) {
        if (bitmap != null) {
            cameraImage.setImageBitmap(bitmap);
        }
    }
}
