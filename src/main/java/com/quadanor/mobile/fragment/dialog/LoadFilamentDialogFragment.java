/*
 * Shows filament-loading instructions with a single Continue button, which asks the host
 * PrinterStatusActivity to start loading filament.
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

public class LoadFilamentDialogFragment extends DialogFragment {

    public static final String TAG = "LoadFilamentDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.dialog_load_filament, null);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNeutralButton(R.string.alert_continue, new DialogInterface.OnClickListener() {
                    // The host must be a PrinterStatusActivity, because the cast throws
                    // ClassCastException for any other activity. The neutral button dismisses the
                    // dialog once this handler returns.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((PrinterStatusActivity) getActivity()).loadFilament();
                    }
                })
                .create();
    }

}
