/*
 * Shows the about screen: a single-fragment layout whose toolbar, titled from the about string,
 * serves as the action bar with an up arrow. AboutFragment is added on a fresh start, and no
 * options menu is shown.
 */
package com.quadanor.mobile.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.quadanor.mobile.R;
import com.quadanor.mobile.fragment.AboutFragment;

public class AboutActivity extends BaseActivity {
    private static final String TAG = "AboutActivity";
    
    @Override
    public String getScreenTitle()
    {
        return "About";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_one_fragment);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle(this.getString(R.string.about));
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // itself, so it is not rebuilt.
        if (savedInstanceState == null) {
            this.getSupportFragmentManager().beginTransaction().replace(R.id.container, new AboutFragment()).commit();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false keeps the options menu from being shown.
        return false;
    }
}
