/*
 * Shows the clear-filament screen with a pulsing status ring and, on next, tells the active
 * printer client to continue its running process; this class never opens another screen itself.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.R;

public class ClearFilamentFragment extends Fragment {

    private View dialStatusRing;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.next_button) {
                PrinterManager.getInstance().getActivePrinterClient().sendContinueProcessCommand();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_clear_filament, container, false);
        view.findViewById(R.id.next_button).setOnClickListener(clickListener);
        dialStatusRing = view.findViewById(R.id.dial_status_ring);
        // Alpha runs from full to 0.15 over 1000 ms and, with REVERSE and INFINITE, back again, so
        // one dim-and-brighten cycle takes two seconds and never ends on its own.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.15f);
        anim.setDuration(1000L);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        dialStatusRing.startAnimation(anim);
        return view;
    }
}
