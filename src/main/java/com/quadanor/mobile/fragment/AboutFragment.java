/*
 * Inflates fragment_about without attaching it, because the fragment manager adds the returned
 * view to the container itself; the page has no other behaviour.
 */
package com.quadanor.mobile.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadanor.mobile.R;

/**
 * The About page.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
