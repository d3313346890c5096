package com.quadanor.mobile.activity.printing;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.BaseActivity;
import com.quadanor.mobile.fragment.notification.FilamentUnloadingDoneFragment;

/**
 * The end of a filament unload (action com.quadanor.mobile.action.ACTION_UNLOAD_FILAMENT_DONE):
 * FilamentUnloadingDoneFragment, whose done button closes it.
 */
public class FilamentUnloadingDoneActivity extends BaseActivity {

    @Override
    public String getScreenTitle() {
        return "FilamentUnloadingDone";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_fragment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.filament_unloaded));
        setSupportActionBar(toolbar);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new FilamentUnloadingDoneFragment()).commit();
        }
    }
}
