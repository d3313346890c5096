/*
 * Shows the feedback screen: FeedbackFragment in the settings container, under a toolbar titled
 * from the feedback string that acts as the action bar with an up arrow.
 */
package com.quadanor.mobile.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.quadanor.mobile.R;
import com.quadanor.mobile.fragment.FeedbackFragment;

public class FeedbackActivity extends BaseActivity {
    
    @Override
    public String getScreenTitle()
    {
        return "feedback";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings_container);
        if (savedInstanceState == null) {
            // This uses the platform fragment manager, not the support one, and runs only on a
            // fresh start, since recreation restores the fragment.
            this.getFragmentManager().beginTransaction().replace(R.id.container_settings, new FeedbackFragment()).commit();
        }
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle(this.getString(R.string.feedback));
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false keeps the options menu from being shown.
        return false;
    }
}
