/*
 * Reuses the notification PrinterStatusFragment's handling with its own layout. Both system and
 * state notifications update the current and target temperature texts. The camera image hook is
 * emptied, so no picture is drawn. The done button sends the active client the cancel-filament
 * command.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.PrinterNotification;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.R;
import com.quadanor.mobile.fragment.notification.PrinterStatusFragment;

/**
 * Shows the filament being fed during filament loading, with the extruder temperatures. The
 * monitor's action buttons are hidden here, so this screen has its own done button: once filament
 * comes out of the nozzle it stops the feed.
 */
public class FeedFilamentFragment extends PrinterStatusFragment {
    private TextView currentTempView;
    private TextView targetTempView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fre_feed_filament, container, false);

        currentTempView = (TextView) view.findViewById(R.id.current_temp);
        targetTempView = (TextView) view.findViewById(R.id.target_temp);
        view.findViewById(R.id.next_button).setOnClickListener(doneClickListener);

        return view;
    }

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PrinterManager.getInstance().getActivePrinterClient().sendCancelFilament();
        }
    };

    /**
     * Both notification kinds are PrinterNotifications, so one method serves both; it needs the
     * text views set in onCreateView, and it formats the two values into the temp and target
     * strings.
     */
    private void showTemperatures(PrinterNotification notification) {
        currentTempView.setText(getString(R.string.temp, notification.getTemperature()));
        targetTempView.setText(getString(R.string.target, notification.getTargetTemperature()));
    }

    @Override
    protected void onSystemNotification(PrinterSystemNotification notification) {
        showTemperatures(notification);
    }

    @Override
    protected void onStateNotification(PrinterStateNotification notification) {
        showTemperatures(notification);
    }

    /**
     * Left empty, so camera frames and their errors from the base class are ignored on this
     * screen.
     */
    @Override
    protected void showCameraBitmap(Bitmap bitmap, Exception exception) {
    }
}
