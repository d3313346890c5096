package com.quadanor.mobile.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.quadanor.mobile.R;

/**
 * The settings page; its switch writes push_notification_state, which the push service reads.
 */
public class FeedbackFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The switches and their keys come from this XML; the framework stores changes in the
        // default shared preferences.
        addPreferencesFromResource(R.xml.preferences);
    }
}
