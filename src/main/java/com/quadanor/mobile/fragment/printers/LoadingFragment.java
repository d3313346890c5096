/*
 * Shows a spinning progress indicator titled "Loading printers". It keeps no state beyond its view
 * and reads no arguments.
 */
package com.quadanor.mobile.fragment.printers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.quadanor.mobile.R;

public class LoadingFragment extends Fragment {

    private Animation spinAnimation;
    private View progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with attachToRoot false leaves attaching to the fragment manager, which adds
        // the returned root to container.
        View root = inflater.inflate(R.layout.fragment_loading, container, false);

        progressView = root.findViewById(R.id.progress_loading);
        spinAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotate);
        progressView.startAnimation(spinAnimation);
        TextView tx = (TextView)root.findViewById(R.id.progress_loading_title);
        tx.setText("Loading printers");

        return root;
    }

    /**
     * The arguments Bundle is empty; nothing reads it.
     */
    public static LoadingFragment newInstance() {
        Bundle args = new Bundle();
        LoadingFragment fragment = new LoadingFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
