/*
 * Waits for the first "Send Toolhead Data" broadcast while a rotating spinner plays, then swaps a
 * new UtilitiesFragment into fragment_container. Only the broadcast's arrival matters; its extras
 * are not read. The receiver removes itself after the swap, and onDestroyView removes it again in
 * case the view goes away first.
 */
package com.quadanor.mobile.fragment.calibration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.quadanor.mobile.R;

/*
 * Shows a loading spinner until toolhead data is broadcast,
 * then replaces itself with a UtilitiesFragment.
 */

public class PendingFragment extends Fragment {

    private View progressView;
    private Animation rotateAnimation;
    private BroadcastReceiver toolheadReceiver;
    private UtilitiesFragment utilitiesFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View pendingView = inflater.inflate(R.layout.pending, null);

        // Set loading spinner
        progressView = pendingView.findViewById(R.id.progress_loading);
        // The rotate animation is loaded from resources and started once; it keeps running until
        // the view is replaced.
        rotateAnimation = AnimationUtils.loadAnimation (getActivity(), R.anim.progress_rotate);
        progressView.startAnimation(rotateAnimation);

        // goToUtilities
        toolheadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Create and commit utilities fragment
                utilitiesFragment = new UtilitiesFragment();
                // replace swaps out whatever sits in fragment_container without adding to the back
                // stack, so Back does not return to this spinner.
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, utilitiesFragment)
                        .commit();

                // Unregister receiver
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(toolheadReceiver);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(toolheadReceiver, new IntentFilter("Send Toolhead Data"));

        return pendingView;
    }

    // Unregister in case no toolhead data arrived while this Fragment was shown.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(toolheadReceiver);
    }
}
