/*
 * Asks the user to confirm cancelling a print. The cancel button calls cancelPrint on the host
 * activity when that activity implements PrintCancelListener, and otherwise the dialog just
 * closes. The resume button has no listener, so it only dismisses the dialog.
 */
package com.quadanor.mobile.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.printing.PrintCancelListener;

public class CancelPrintDialogFragment extends DialogFragment {

    public static final String TAG = "CancelPrintDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.dialog_confirm_cancel_print, null);
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.cancel_print, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With this check the dialog can be hosted by an activity that cannot
                        // cancel; the click then only dismisses the dialog.
                        if (getActivity() instanceof PrintCancelListener) {
                            ((PrintCancelListener) getActivity()).cancelPrint();
                        }
                    }
                })
                .setNegativeButton(R.string.resume, null)
                .create();
    }

}
