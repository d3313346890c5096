/*
 * Displays a spinning icon while the printer gets ready. onCreateView inflates the layout and
 * starts an endless rotation on the animated icon. Both printer notification callbacks are empty,
 * so incoming status never changes this screen.
 */
package com.quadanor.mobile.fragment.notification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.R;

public class GettingReadyFragment extends PrinterStatusReceiverFragment {

    public static final String TAG = GettingReadyFragment.class.getSimpleName();

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them after a
     * configuration change.
     */
    public GettingReadyFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View gettingReadyView = View.inflate(getActivity(), R.layout.fragment_printer_status_getting_ready, null);
        // The icon pivots about its own centre and turns from 180 to 359 degrees, so each pass
        // covers 179 degrees.
        RotateAnimation rotate = new RotateAnimation(180.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotate.setInterpolator(lin);
        // With linear timing, 500 ms and RESTART mode, the icon sweeps 179 degrees every half
        // second and then jumps back to 180 degrees, giving a steady spin with no easing.
        rotate.setDuration(500);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);
        gettingReadyView.findViewById(R.id.ic_connection_wifi_animated).startAnimation(rotate);

        return gettingReadyView;
    }


    /**
     * Status updates are ignored here. The spinner stays up until the screen is replaced.
     */
    @Override
    protected void onSystemNotification(PrinterSystemNotification notification) {
    }

    @Override
    protected void onStateNotification(PrinterStateNotification notification) {
    }

}
