/*
 * Shows a fixed connectivity help layout under a toolbar titled with the connectivity string and
 * an up arrow. Each onCreate also records a "Trouble Seeing Printer" analytics event, so a
 * recreated screen, for example after rotation, records it again.
 */
package com.quadanor.mobile.activity.printing;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.BaseActivity;

public class ConnectionInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_connection_info);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.connectivity));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Analytics.getInstance().trackEvent(this, "Trouble Seeing Printer", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Returning true without adding items gives an options menu with nothing in it.
        return true;
    }

    @Override
    public String getScreenTitle() {
        return "ConnectionInfo";
    }
}
