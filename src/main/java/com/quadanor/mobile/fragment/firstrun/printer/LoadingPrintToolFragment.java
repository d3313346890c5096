/*
 * Shows a waiting screen with a rotating spinner and a Next button that sends the continue command
 * to the active printer client. The rotation starts in onCreateView and is detached in onPause.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.R;

public class LoadingPrintToolFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading_print_tool, container, false);

        view.findViewById(R.id.next_button).setOnClickListener(nextClickListener);

        // This is kept as a plain View because only the view animation methods are used on it.
        spinnerView = view.findViewById(R.id.animation);
        
        Animation spinnerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.spinner_rotate);
        // View animations are not tied to the view lifecycle, so onPause() must detach this one.
        spinnerView.startAnimation(spinnerAnimation);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the view's reference to the rotation started in onCreateView, so the view stops
        // drawing it.
        spinnerView.setAnimation(null);
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.next_button == v.getId()) {
                // The command goes to the client that is active when the button is tapped.
                PrinterManager.getInstance().getActivePrinterClient().sendContinueProcessCommand();
            }
        }
    };

    private View spinnerView;
}
