/*
 * Confirms stopping the monitoring of the default printer; on confirmation it shuts down the
 * printer connection and closes the host activity. onCreateDialog puts the default printer's
 * machine name into the body text. It also caches the application object and a preferences editor
 * for the Stop handler. That handler turns off the app's monitoring state, stops the camera and
 * the printer client, stores "monitoring_stopped" in the "Prefs" preferences and broadcasts an
 * action-view update.
 */
package com.quadanor.mobile.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;

public class StopMonitoringDialogFragment extends DialogFragment {

    private Typeface typeface;
    private QuadaNorMobileApp app;
    private SharedPreferences.Editor prefsEditor;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // This runs when the dialog is created, so a default printer must already exist. The name
        // is fixed into the text at this point.
        final String defaultPrinterName = PrinterManager.getInstance().getDefaultPrinter().getMachineName();

        String dialogBody = String.format(
                getString(R.string.challenge_stop_monitoring), defaultPrinterName);

        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Antenna-Regular.otf");

        app = (QuadaNorMobileApp) getActivity().getApplication();
        prefsEditor = getActivity().getApplicationContext().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();

        View view = View.inflate(getActivity(), R.layout.dialog_stop_monitoring, null);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.stop_monitoring_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Without a client the stop steps are skipped, but the activity is still
                        // finished below.
                        if (app.getPrinterManager().getPrinterClient() != null) {
                            app.setMonitoring(false);

                            app.getPrinterManager().setCameraRunning(false);

                            app.getPrinterManager().getPrinterClient().stop();
                            // apply saves the flag in the background without blocking the click.
                            prefsEditor.putBoolean("monitoring_stopped", true).apply();

                            notifyActionViewUpdate();
                        }

                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.alert_cancel, null)
                .create();

        TextView dialogBodyView = (TextView) view.findViewById(R.id.dialogBody);
        dialogBodyView.setText(dialogBody);

        return dialog;
    }

    private void notifyActionViewUpdate() {
        // The broadcast stays inside this app. Only receivers registered for "UPDATE_ACTIONVIEW"
        // with LocalBroadcastManager get it.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("UPDATE_ACTIONVIEW"));
    }

}
