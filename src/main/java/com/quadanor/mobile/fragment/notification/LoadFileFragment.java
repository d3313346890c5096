/*
 * Shows file-loading progress. onCreateView starts a frame animation and caches the progress bar,
 * the percent label and the status label. Both notification callbacks then write the current
 * process's progress and file name into those views. The cached fields are only set in
 * onCreateView, so notifications must arrive after the view exists.
 */
package com.quadanor.mobile.fragment.notification;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadanor.api.printing.model.PrinterResponse;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.R;

public class LoadFileFragment extends PrinterStatusReceiverFragment {

    public static final String TAG = "LoadFileFragment";

    private ProgressBar progressBar;
    private TextView percentView;
    private TextView statusTextView;


    public LoadFileFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.fragment_printer_status_load_file, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.animationImageView);

        // The layout's image must carry an AnimationDrawable. Any other drawable makes this cast
        // throw. start() begins cycling its frames.
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        animationDrawable.start();

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        percentView = (TextView) view.findViewById(R.id.slice_percent_complete);
        statusTextView = (TextView) view.findViewById(R.id.status_text_view);

        return view;
    }


    /**
     * A notification without a current process changes nothing. The progress is rounded, so 42.6
     * becomes 43 on the bar and the label reads "43".
     */
    @Override
    protected void onSystemNotification(PrinterSystemNotification notification) {
        PrinterResponse.Process process = notification.getCurrentProcess();
        if (process == null) {
            return;
        }
        progressBar.setProgress(Math.round(process.progress));
        percentView.setText(String.valueOf(Math.round(process.progress)));
        // With no file name, the status line keeps its previous text. Otherwise the upper-cased
        // name, for example "PART.GCODE", goes into the loading message format.
        if (process.getFilename() != null) {
            String formatted = getString(R.string.loading_print_file, process.getFilename().toUpperCase());
            statusTextView.setText(formatted);
        }
    }

    /**
     * Applies the same progress and file-name update as onSystemNotification, here for state
     * notifications.
     */
    @Override
    protected void onStateNotification(PrinterStateNotification notification) {

        PrinterResponse.Process process = notification.getCurrentProcess();
        if (process == null) {
            return;
        }
        progressBar.setProgress(Math.round(process.progress));
        percentView.setText(String.valueOf(Math.round(process.progress)));
        if (process.getFilename() != null) {
            String formatted = getString(R.string.loading_print_file, process.getFilename().toUpperCase());
            statusTextView.setText(formatted);
        }

    }
}
