/*
 * Shows filament-unloading instructions with a single Continue button, which asks the host
 * PrinterStatusActivity to start unloading filament.
 */
package com.quadanor.mobile.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.printing.PrinterStatusActivity;

public class UnloadFilamentDialogFragment extends DialogFragment {

    public static final String TAG = "UnloadFilamentDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.dialog_unload_filament, null);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNeutralButton(R.string.alert_continue, new DialogInterface.OnClickListener() {
                    // The host must be a PrinterStatusActivity, because the cast throws
                    // ClassCastException otherwise. The neutral button dismisses the dialog after
                    // this handler runs.
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        ((PrinterStatusActivity) getActivity()).unloadFilament();
                    }
                })
                .create();
    }

}
