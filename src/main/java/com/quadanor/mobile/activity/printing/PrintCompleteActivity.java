package com.quadanor.mobile.activity.printing;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.BaseActivity;
import com.quadanor.mobile.fragment.notification.PrintCompleteFragment;

/**
 * The finished print (opened from the print complete notification): PrintCompleteFragment with
 * the intent's extras (EXTRA_FILENAME, EXTRA_PRINT_TIME) as its arguments. The printer is
 * monitored while it is shown, so its camera frame and print again reach it.
 */
public class PrintCompleteActivity extends BaseActivity {

    @Override
    public String getScreenTitle() {
        return "PrintComplete";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_fragment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.print_complete));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            PrintCompleteFragment fragment = new PrintCompleteFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((QuadaNorMobileApp) getApplication()).setMonitoring(true);
    }
}
