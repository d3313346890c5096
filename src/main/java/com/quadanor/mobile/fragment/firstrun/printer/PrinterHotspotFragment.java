/*
 * Shows how to turn on the printer's own hotspot with an animated printer image, and on next moves
 * to the hotspot connection screen. The frame animation starts in onResume and stops in onPause,
 * so it runs only while the fragment is in the foreground.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadanor.mobile.R;

public class PrinterHotspotFragment extends Fragment {
    private ImageView printerImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enable_mini_hotspot, container, false);
        printerImage = (ImageView) view.findViewById(R.id.printer_image_view);
        View nextButton = view.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same destination as the hotspot activation screen, and the back
                // stack entry returns here.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, new ConnectToHotspotFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setAnimating(true);
    }

    @Override
    public void onPause() {
        setAnimating(false);
        super.onPause();
    }

    private void setAnimating(boolean isAnimating) {
        if(isAnimating) {
            // The cast assumes the layout gives this image an AnimationDrawable; any other
            // drawable type fails the cast on resume or pause.
            AnimationDrawable animation = (AnimationDrawable) printerImage.getDrawable();
            animation.start();
        } else {
            AnimationDrawable animation = (AnimationDrawable) printerImage.getDrawable();
            animation.stop();
        }
    }
}
