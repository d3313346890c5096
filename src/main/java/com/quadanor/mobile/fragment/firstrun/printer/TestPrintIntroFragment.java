/*
 * Offers to run a test print or skip it. Both buttons share one listener that branches on the view
 * id. Next sends the continue command to the active printer client. Skip logs an analytics event
 * and sends the skip command instead.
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

public class TestPrintIntroFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_test_print_intro, container, false);

        view.findViewById(R.id.next_button).setOnClickListener(clickListener);
        view.findViewById(R.id.test_print_skip_button).setOnClickListener(clickListener);

        return view;
    }

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int viewId = view.getId();
            if(viewId == R.id.next_button)
            {
                PrinterManager.getInstance().getActivePrinterClient().sendContinueProcessCommand();
            }
            else if (viewId == R.id.test_print_skip_button) {
                // Only the skip path is tracked. Continuing records no event here.
                Analytics.getInstance().trackEvent(getContext(), "Test Print Skipped", null);

                PrinterManager.getInstance().getActivePrinterClient().sendSkip();
            }
        }
    };
}
