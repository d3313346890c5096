/*
 * Displays the rafts information layout under a toolbar titled with the rafts string and an up
 * arrow. The screen holds no state and handles no input, and it reports "InfoRafts" through
 * getScreenTitle.
 */
package com.quadanor.mobile.activity.printing;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.BaseActivity;

public class InfoRaftsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_rafts);

        // Initialize the toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.rafts));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    @Override
    public String getScreenTitle() {
        return "InfoRafts";
    }
}
