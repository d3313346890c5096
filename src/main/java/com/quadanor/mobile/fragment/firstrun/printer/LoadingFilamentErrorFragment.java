/*
 * Shows the filament-loading error screen. As on the timeout screen, Next sends a retry to the
 * active printer client.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.R;

public class LoadingFilamentErrorFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading_filament_error, container, false);

        view.findViewById(R.id.next_button).setOnClickListener(retryClickListener);
        return view;
    }

    /**
     * getActivePrinterClient is called when the button is tapped, so the retry goes to whichever
     * client is active at that moment. The id test ignores any other view this listener might be
     * attached to.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.next_button == v.getId()) {
                PrinterManager.getInstance().getActivePrinterClient().sendRetry();
            }
        }
    };
}
