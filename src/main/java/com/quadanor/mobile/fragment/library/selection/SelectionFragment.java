package com.quadanor.mobile.fragment.library.selection;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.quadanor.mobile.R;

/**
 * The sort picker of a thing list: the chosen sort key (name, creator or last_activity) goes to
 * the host activity, a SelectionListener.
 */
public class SelectionFragment extends DialogFragment {

    public interface SelectionListener {
        void onSortSelected(String sort);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // sort_values must match sort_labels in order and length: the tapped label's index picks
        // the value.
        final String[] values = getResources().getStringArray(R.array.sort_values);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sort_by)
                .setItems(R.array.sort_labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SelectionListener) getActivity()).onSortSelected(values[which]);
                    }
                })
                .create();
    }
}
