/*
 * Confirms that the print tool is attached. It records an analytics completion event every time
 * the view is built, and its Next button tells the active printer client to continue.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;

public class LoadingPrintToolCompleteFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading_print_tool_complete, container, false);

        view.findViewById(R.id.next_button).setOnClickListener(nextClickListener);
        // The event carries no properties, unlike the one in LoadingPrintToolIntroFragment, which
        // attaches printer details.
        Analytics.getInstance().trackEvent(getActivity(), "FRE Attach Extruder Completed", null);
        return view;
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.next_button == v.getId()) {
                // This fragment keeps no state and does no navigation of its own, and sending the
                // continue command is its only effect.
                PrinterManager.getInstance().getActivePrinterClient().sendContinueProcessCommand();
            }
        }
    };
}
