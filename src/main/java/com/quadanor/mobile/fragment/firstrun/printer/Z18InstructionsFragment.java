/*
 * Shows the Z18 setup instructions reached from the unboxing screen and, on next, opens the
 * hotspot activation screen, so Z18 setups see these steps before taking the same hotspot path as
 * the Plus.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quadanor.mobile.R;

public class Z18InstructionsFragment extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_z18_fre_instructions, container, false);
        Button button = (Button) view.findViewById(R.id.next_button);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The transaction goes on the back stack, so back returns to these instructions.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, new ActivateHotspotFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });
        return view;
    }


}
