/*
 * Shows slicing progress. onCreateView starts a frame animation and caches the progress bar and
 * the percent label. Both notification callbacks copy the current process's rounded progress into
 * them. The fields are set only in onCreateView, so notifications must follow view creation.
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

public class SlicePrinterFragment extends PrinterStatusReceiverFragment {

    public static final String TAG = SlicePrinterFragment.class.getSimpleName();

    private ProgressBar progressBar;
    private TextView percentView;


    public SlicePrinterFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.fragment_printer_status_slice_printer, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

        // The image's drawable must be an AnimationDrawable, or the cast throws. start() begins
        // the frame loop.
        AnimationDrawable printAnimation = (AnimationDrawable) imageView.getDrawable();
        printAnimation.start();

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        percentView = (TextView) view.findViewById(R.id.slice_percent_complete);

        return view;
    }

    /**
     * Without a current process nothing changes. Progress is rounded half up, so 99.5 becomes 100
     * on the bar and the label.
     */
    @Override
    protected void onSystemNotification(PrinterSystemNotification notification) {
        PrinterResponse.Process process = notification.getCurrentProcess();
        if (process == null) {
            return;
        }
        progressBar.setProgress(Math.round(process.progress));
        percentView.setText(String.valueOf(Math.round(process.progress)));
    }

    /**
     * Same progress update as onSystemNotification, for state notifications.
     */
    @Override
    protected void onStateNotification(PrinterStateNotification notification) {
        PrinterResponse.Process process = notification.getCurrentProcess();
        if (process == null) {
            return;
        }
        progressBar.setProgress(Math.round(process.progress));
        percentView.setText(String.valueOf(Math.round(process.progress)));
    }

}
