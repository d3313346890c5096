/*
 * Shows a gray rotating spinner while filament unloads; nothing in this class reacts to taps or
 * printer messages, so leaving this screen is driven from outside it.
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

public class UnloadingFilamentFragment extends Fragment {

    private ImageView spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unloading_filament_wait,
                container, false);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.spinner_rotate);
        spinner = (ImageView) view.findViewById(R.id.animation);
        int grayColor = ContextCompat.getColor(getActivity(), R.color.status_ring_gray);
        // SRC_IN tints every visible pixel gray, which keeps the spinner's shape.
        spinner.setColorFilter(grayColor, android.graphics.PorterDuff.Mode.SRC_IN);
        spinner.startAnimation(animation);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the animation stops the spinner while the screen is paused; the spinner is
        // started only in onCreateView.
        spinner.setAnimation(null);
    }
}
