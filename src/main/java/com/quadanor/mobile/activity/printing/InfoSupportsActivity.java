/*
 * Displays the supports information layout under a toolbar titled with the supports string and an
 * up arrow. The screen holds no state and handles no input, and it reports "InfoSupports" through
 * getScreenTitle.
 */
package com.quadanor.mobile.activity.printing;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.BaseActivity;

public class InfoSupportsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_supports);

        // Initialize the toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.supports));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }


    @Override
    public String getScreenTitle() {
        return "InfoSupports";
    }
}
