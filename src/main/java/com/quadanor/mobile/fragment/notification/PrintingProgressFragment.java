/*
 * Shows a running print: a circular progress value, the file name, the elapsed time or a paused
 * label, an estimate of the time left, and the camera image. System and state notifications take
 * the same steps on the notification's current process; only the system path strips the
 * ".quadanor" extension from the file name. formatRemainingTime turns progress and a
 * remaining-time value into localized text rounded up to 5 or 15 minute steps.
 */
package com.quadanor.mobile.fragment.notification;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.quadanor.api.printing.model.PrinterResponse;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.R;

public class PrintingProgressFragment extends PrinterStatusFragment {
    public static final String TAG = "PrintingProgressFragment";

    private CircleProgressView progressView;
    private TextView printingDetailTextView;
    private TextView elapsedTimeTextView;
    private TextView remainingTimeTextView;
    private ImageView cameraImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_printer_status_progress_printing, null);
        cameraImageView = (ImageView) view.findViewById(R.id.cameraImageView);
        printingDetailTextView = (TextView) view.findViewById(R.id.printing_detail);
        elapsedTimeTextView = (TextView) view.findViewById(R.id.elapsed_time);
        remainingTimeTextView = (TextView) view.findViewById(R.id.remaining_time);
        progressView = (CircleProgressView) view.findViewById(R.id.circle_progress);
        return view;
    }

    @Override
    protected void onSystemNotification(PrinterSystemNotification systemNotification) {
        PrinterResponse.Process process = systemNotification.getCurrentProcess();
        // Without a current process nothing is updated, and the previous values stay on screen.
        if (process == null) {
            return;
        }

        // Progress is rounded to the nearest whole value, e.g. 42.6 shows as 43.
        progressView.setValue(Math.round(process.progress));

        if (process.getFilename() != null) {
            // System notifications have the ".quadanor" extension stripped from the file name;
            // state notifications show it in full.
            printingDetailTextView.setText(process.getFilename().replace(".quadanor", ""));
        }

        // A suspended print shows the paused label in place of the elapsed clock.
        if(process.isSuspended()) {
            elapsedTimeTextView.setText(getString(R.string.paused));
        }
        else {
            int elapsedTime = Math.round(process.elapsedTime);
            // elapsedTime / 3600 is integer division, so floor changes nothing; 3725 s gives 1
            // hour, 125 % 60.0 floored to 2 minutes, and 5 seconds, shown as 01:02:05.
            int hours = (int) Math.floor(elapsedTime / 3600);
            int minutes = (int) Math.floor((elapsedTime % 3600) / 60.0);
            int seconds = elapsedTime % 60;
            elapsedTimeTextView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        }

        // The cast truncates progress toward zero, so 42.9 is passed as 42 while the progress view
        // above shows 43.
        remainingTimeTextView.setText(
                formatRemainingTime((int) process.progress, process.timeRemaining));
    }

    @Override
    protected void onStateNotification(PrinterStateNotification stateNotification) {
        PrinterResponse.Process process = stateNotification.getCurrentProcess();
        if (process == null) {
            return;
        }

        // Same steps as the system path above, except the file name below keeps its extension.
        progressView.setValue(Math.round(process.progress));

        if (process.getFilename() != null) {
            printingDetailTextView.setText(process.getFilename());
        }

        if(process.isSuspended()) {
            elapsedTimeTextView.setText(getString(R.string.paused));
        }
        else {
            int elapsedTime = Math.round(process.elapsedTime);
            int hours = (int) Math.floor(elapsedTime / 3600);
            int minutes = (int) Math.floor((elapsedTime % 3600) / 60.0);
            int seconds = elapsedTime % 60;
            elapsedTimeTextView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        }

        remainingTimeTextView.setText(
                formatRemainingTime((int) process.progress, process.timeRemaining));
    }

    /**
     * Scales timeRemaining by the share of progress still to go, then rounds up to whole steps.
     * E.g. progress 40 and timeRemaining 3000: 60 * 3000 / 100 = 1800 s, above 900 so steps of
     * 900, ceil(2.0) = 2 steps, 1800 s, giving 0 hours and 30 minutes.
     */
    protected String formatRemainingTime(int progress, int timeRemaining) {
        // Outputs the remaining time with only the accuracy of 5m or 15m, rounded up.
        int roundTo;
        int progressComplement = Math.abs(100 - progress);
        // Multiplying before dividing keeps precision, but integer division still truncates, e.g.
        // 7 percent of 50 gives 3.
        int timeComplement = progressComplement * timeRemaining / 100;
        // if 15m or less remain, round up to the nearest 5m
        if (timeComplement <= 900) {
            roundTo = 300;
        // otherwise, round up to the nearest 15m
        } else {
            roundTo = 900;
        }
        double timeFloat = timeComplement;
        double roundToFloat = roundTo;
        int seconds = (int) Math.ceil(timeFloat / roundToFloat);
        // A zero estimate still counts as one step, so the result is never below roundTo; 0 s
        // becomes 300 s, shown as 5 minutes.
        seconds = Math.max(seconds, 1) * roundTo;

        // Minutes are taken modulo 60 because whole hours are reported on their own; 4500 s gives
        // 1 hour and 15 minutes.
        int minutes = (seconds / 60) % 60;
        int hours = seconds / 3600;

        StringBuilder stringBuilder = new StringBuilder(getString(R.string.about_time));
        // A zero hour or minute part is left out, so 3600 s shows only the hour part.
        if (hours > 0) {
            stringBuilder.append(" ").append(hours).append(getString(R.string.hours_abbrev));
        }
        if (minutes > 0) {
            stringBuilder.append(" ").append(minutes).append(getString(R.string.minutes_abbrev));
        }

        // fall back to showing at least 5 minutes
        if (seconds < 300) {
            stringBuilder.append(" 5 " + getString(R.string.minutes_abbrev));
        }

        return stringBuilder.toString();
    }

    @Override
    protected void showCameraBitmap(Bitmap bitmap, Exception e) {
        // Null bitmaps are ignored, keeping the last frame.
        if (bitmap != null) {
            cameraImageView.setImageBitmap(bitmap);
        }
    }
}
