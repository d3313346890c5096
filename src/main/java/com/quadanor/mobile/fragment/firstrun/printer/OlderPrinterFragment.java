/*
 * Shows the screen for printers outside the listed models. The view is a text view that renders an
 * HTML string resource with clickable links. An analytics event is logged each time the view is
 * created.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;

public class OlderPrinterFragment extends Fragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_unboxing_older, container, false);
        
        TextView textView = (TextView) v.findViewById(R.id.infoTextView);
        textView.setText(Html.fromHtml(getResources().getString(R.string.unboxing_older)));
        // Without a link movement method, links parsed from the HTML would show but would not
        // respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        Analytics.getInstance().trackEvent(getActivity(), "FRE Printer is On", null);
        
        return v;
    }
}
