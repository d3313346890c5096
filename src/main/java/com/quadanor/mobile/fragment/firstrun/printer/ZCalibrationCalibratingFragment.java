/*
 * Shows a waiting screen while the printer calibrates its Z axis, with the next button disabled
 * and two spinning views. Both animations start in onCreateView and are detached in onPause, and
 * nothing here reacts to taps or printer messages.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quadanor.mobile.R;

public class ZCalibrationCalibratingFragment extends Fragment {

    private View animationView;
    private ImageView statusAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.fragment_z_calibration_calibrating, container, false);
        view.findViewById(R.id.next_button).setEnabled(false);
        // Each view gets its own Animation loaded from the same resource, so the two rotations
        // keep separate timing state.
        Animation animationViewSpin = AnimationUtils.loadAnimation(getActivity(), R.anim.spinner_rotate);
        Animation statusSpin = AnimationUtils.loadAnimation(getActivity(), R.anim.spinner_rotate);
        animationView = view.findViewById(R.id.animation);
        animationView.startAnimation(animationViewSpin);
        statusAnimation = (ImageView) view.findViewById(R.id.status_animation);
        // SRC_IN tints every visible pixel of the status ring gray, while the other spinner keeps
        // its own colors.
        statusAnimation.setColorFilter(ContextCompat.getColor(getActivity(), R.color.status_ring_gray),
                android.graphics.PorterDuff.Mode.SRC_IN);
        statusAnimation.startAnimation(statusSpin);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        animationView.setAnimation(null);
        statusAnimation.setAnimation(null);
    }
}
