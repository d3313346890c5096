/*
 * Offers a choice between loading and unloading filament. Each choice dismisses this dialog and
 * then shows LoadFilamentDialogFragment or UnloadFilamentDialogFragment through the fragment
 * manager, under that class's TAG. Cancel just closes the dialog.
 */
package com.quadanor.mobile.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.quadanor.mobile.R;

public class ChangeFilamentDialogFragment extends DialogFragment {

    public static final String TAG = "ChangeFilamentDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.dialog_change_filament, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // The load and unload entries are views in the inflated layout, not dialog buttons. They
        // need their own click listeners and an explicit dismiss.
        view.findViewById(R.id.load_filament).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

                LoadFilamentDialogFragment dialogFragment = new LoadFilamentDialogFragment();
                // The follow-up dialog is tagged with its own TAG, so it can be found by that name
                // in the fragment manager.
                dialogFragment.show(getFragmentManager(), LoadFilamentDialogFragment.TAG);
            }
        });

        view.findViewById(R.id.unload_filament).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

                UnloadFilamentDialogFragment dialogFragment = new UnloadFilamentDialogFragment();
                dialogFragment.show(getFragmentManager(), UnloadFilamentDialogFragment.TAG);
            }
        });

        return alertDialog.create();
    }

}
