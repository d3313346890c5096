/*
 * Shows the extruder-preheat screen of the filament setup flow. It inflates a layout with a
 * header, the current and target temperatures, a frame-animated spinner and a rotating status
 * ring, and it keeps Next disabled. Printer notifications arrive through the PrinterStatusFragment
 * hooks. Each one picks a header from the process step and prints both temperatures. The spinner
 * drawable is started in onCreateView and again in onResume, and it is stopped and released in
 * onPause, so its state follows the lifecycle.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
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

/**
 * The notification hooks write to the view fields below without null checks, so they assume
 * onCreateView has already run.
 */
public class FilamentPreheatFragment extends PrinterStatusFragment {
    private TextView readyView;
    private TextView currentTempView;
    private TextView targetTempView;
    private ImageView spinnerView;
    private ImageView statusRingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fre_filament_preheat, container, false);

        readyView = (TextView) view.findViewById(R.id.filament_prep_header);
        currentTempView = (TextView) view.findViewById(R.id.current_temp);
        targetTempView = (TextView) view.findViewById(R.id.target_temp);

        spinnerView = (ImageView) view.findViewById(R.id.animation);
        // onResume runs after this and calls it again, which installs a second, fresh drawable in
        // place of this one.
        setSpinnerActive(true);

        // The ring uses a view Animation loaded from a resource, not an AnimationDrawable like the
        // spinner, so onPause ends it with clearAnimation instead.
        Animation spinnerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.spinner_rotate);
        statusRingView = (ImageView) view.findViewById(R.id.status_animation);
        // SRC_IN paints the gray color over the opaque pixels of the ring image and keeps only its
        // shape.
        statusRingView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.status_ring_gray), PorterDuff.Mode.SRC_IN);
        statusRingView.startAnimation(spinnerAnimation);

        // No code here enables Next or gives it a click listener, so the button stays inert on
        // this screen.
        view.findViewById(R.id.next_button).setEnabled(false);

        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // onPause released the spinner drawable, so a view kept while away gets a fresh one.
        setSpinnerActive(true);
    }

    @Override
    public void onPause() {
        // Stops both animations once onPause() runs. setSpinnerActive(false) casts the current drawable
        // to AnimationDrawable, so it must not run twice in a row: after the first call the
        // drawable is null and the cast then stop throws. onResume starts it again in between.
        super.onPause();
        
        setSpinnerActive(false);
        statusRingView.clearAnimation();
    }

    /**
     * Turning the spinner on loads a new AnimationDrawable from resources every time and starts
     * it. Turning it off stops the current drawable and clears the image.
     */
    private void setSpinnerActive(boolean active) {
        if (active) {
            // The cast on the next line needs this resource to be an AnimationDrawable, or it
            // throws ClassCastException.
            spinnerView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.animation_load_filament_preheat));
            ((AnimationDrawable) spinnerView.getDrawable()).start();
        } else {
            ((AnimationDrawable) spinnerView.getDrawable()).stop();
            spinnerView.setImageDrawable(null);
        }
    }

    @Override
    protected void onSystemNotification(PrinterSystemNotification notification) {
        String header;
        
        // Running and both preheat steps read as heating, and cancelling, clean-up and done read
        // as finishing up. Any other step shows the unknown text with the constant name appended,
        // for example kStepHoming gives the unknown_state text followed by " - kStepHoming".
        switch (notification.getProcessStep()) {
            case kStepRunning:
            case kStepPreheating:
            case kStepPreheatingFilament: {
                header = getString(R.string.heating_extruder);
                break;
            } case kStepCancelling:
            case kStepCleaningUp:
            case kStepDone: {
                header = getString(R.string.finishing_up);
                break;
            } default: {
                header = getString(R.string.unknown_state) + " - " + notification.getProcessStep().name();
                break;
            }
        }
        
        readyView.setText(header);
        // The temp and target strings are format resources that take the raw values as arguments,
        // so those resources decide how the numbers look.
        currentTempView.setText(getString(R.string.temp, notification.getTemperature()));
        targetTempView.setText(getString(R.string.target, notification.getTargetTemperature()));
    }

    /**
     * Because kStepDone has no case here, a done step from a state notification falls to default
     * and is shown as unknown with its name.
     */
    @Override
    protected void onStateNotification(PrinterStateNotification notification) {
        // Same mapping as onSystemNotification minus kStepDone.
        String header;
        switch (notification.getProcessStep()) {
            case kStepRunning:
            case kStepPreheating:
            case kStepPreheatingFilament: {
                header = getString(R.string.heating_extruder);
                break;
            } case kStepCancelling:
            case kStepCleaningUp: {
                header = getString(R.string.finishing_up);
                break;
            } default: {
                header = getString(R.string.unknown_state) + " - " + notification.getProcessStep().name();
                break;
            }
        }
        
        readyView.setText(header);
        currentTempView.setText(getString(R.string.temp, notification.getTemperature()));
        targetTempView.setText(getString(R.string.target, notification.getTargetTemperature()));
    }

    /**
     * Camera frames are ignored on this screen.
     */
    @Override
    protected void showCameraBitmap(Bitmap bitmap, Exception exception) {
    }
}
