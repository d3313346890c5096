/*
 * Shows a dialog asking for a printer IP address and reports the outcome through a Listener set by
 * the caller. onCreateDialog inflates the layout, keeps its text view in ipAddressView and
 * installs a placeholder OK handler. onStart then swaps that handler for one that validates the
 * address first, so invalid input keeps the dialog open and shows a toast. A valid address goes to
 * Listener.onAdd and Cancel goes to Listener.onCancel, each after the soft keyboard is hidden.
 */
package com.quadanor.mobile.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quadanor.mobile.R;

public class AddPrinterDialogFragment extends DialogFragment {

    public static AddPrinterDialogFragment newInstance() {
        return new AddPrinterDialogFragment();
    }

    /**
     * Set through setListener. While it is null, OK does nothing and leaves the dialog open, and
     * Cancel only dismisses it.
     */
    private Listener listener;
    /**
     * Filled in onCreateDialog. It is read when OK is pressed and supplies the window token for
     * hiding the keyboard.
     */
    TextView ipAddressView;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View contents = View.inflate(getActivity(), R.layout.dialog_add_printer, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(contents)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    // Declaring the positive button here is what lets onStart find it with
                    // getButton; this empty handler is replaced there.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();

                            hideKeyboard();
                        }
                    }
                });

        ipAddressView = (TextView) contents.findViewById(R.id.textView);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();

        if (dialog != null) {
            // Replaces the positive button's handler so the dialog stays open on invalid input
            Button addButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View securePrinterButton) {
                    if (listener != null) {

                        String ipAddress = String.valueOf(ipAddressView.getText());

                        if (isValidIp(ipAddress)) {
                            hideKeyboard();

                            listener.onAdd(ipAddress);
                        } else {
                            Toast.makeText(getActivity(),
                                    R.string.enter_valid_ip,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    private boolean isValidIp(final String ip) {
        return Patterns.IP_ADDRESS.matcher(ip).matches();
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(ipAddressView.getWindowToken(), 0);
    }

    public interface Listener {

        void onAdd(String ipAddress);

        void onCancel();
    }
}
