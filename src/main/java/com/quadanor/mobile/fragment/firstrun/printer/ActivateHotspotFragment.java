/*
 * Shows the hotspot activation instructions and, when the next button is tapped, replaces the
 * content of the container view with the hotspot connection screen.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quadanor.mobile.R;

public class ActivateHotspotFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activate_hotspot_instructions, container, false);
        Button button = (Button)view.findViewById(R.id.next_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding the transaction to the back stack with no name lets the back button
                // return to these instructions instead of leaving the flow.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, new ConnectToHotspotFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });
        return view;
    }
}
