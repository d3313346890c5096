/*
 * Lets the user view and change the printer's Z offset by choosing from a list of 0.1 mm steps.
 * Creating the view registers two local-broadcast receivers and asks the printer client for the
 * current offset and the allowed range. The first reply fills the display and enables Apply; the
 * second builds the option list and makes the display tappable. Tapping the display opens a
 * single-choice dialog that only updates the pending offset and the display, while Apply sends the
 * pending value and makes it current. Offsets are held with the opposite sign of what the printer
 * reports and are negated back when sent.
 */
package com.quadanor.mobile.fragment.calibration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class ZAxisOffsetFragment extends Fragment {

    private TextView offsetDisplay;
    private LinearLayout offsetDisplayContainer;
    private Button applyButton;
    private BroadcastReceiver zOffsetReceiver;
    private BroadcastReceiver availableOffsetReceiver;
    private BroadcastReceiver offsetUpdateReceiver;

    /**
     * Selectable offsets in display sign, index-aligned with offsetLabels; null until the range
     * broadcast arrives.
     */
    private List<Double> offsetValues;
    /**
     * selectedIndex is the dialog's checked entry; pendingIndex is the entry picked but not yet
     * applied.
     */
    private int selectedIndex;
    private int pendingIndex;
    /**
     * currentZOffset is the last applied or reported offset and pendingZOffset the one Apply would
     * send, both in display sign.
     */
    private float currentZOffset;
    private float pendingZOffset;
    private CharSequence[] offsetLabels;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.currentOffsetDisplayContainer:
                    createOffsetDialog().show();
                    break;
                case R.id.applyChangesButton:
                    applyOffset();
                    break;
            }
        }
    };

    public static final String TAG = "ZAxisOffsetFragment";

    public ZAxisOffsetFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_z_axis_manual_offset, null);
        offsetDisplay = (TextView) rootView.findViewById(R.id.currentOffsetDisplay);
        offsetDisplayContainer =
                (LinearLayout) rootView.findViewById(R.id.currentOffsetDisplayContainer);
        applyButton = (Button) rootView.findViewById(R.id.applyChangesButton);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(getString(R.string.manual_offset));

        // setOnClickListener makes a view clickable, so setClickable(false) has to come after it
        // to keep the dialog from opening before the option list exists.
        offsetDisplayContainer.setOnClickListener(clickListener);
        offsetDisplayContainer.setClickable(false);

        applyButton.setOnClickListener(clickListener);
        // Apply stays disabled until the printer's current offset has arrived, since until then
        // the pending offset is 0 and not the printer's.
        applyButton.setEnabled(false);

        zOffsetReceiver = createOffsetReceiver("Send Z Offset");
        availableOffsetReceiver = createOffsetReceiver("Send Available Z Offset Adjustment");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(zOffsetReceiver, new IntentFilter("Send Z Offset"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(availableOffsetReceiver,
                new IntentFilter("Send Available Z Offset Adjustment"));

        // The requests go out only after both receivers are registered, so the replies can be
        // received.
        PrinterManager.getInstance().getPrinterClient().sendGetZOffset();
        PrinterManager.getInstance().getPrinterClient().sendGetAvailableZOffset();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both receivers are removed on pause; they are registered again only when the view is
        // recreated.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(zOffsetReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(availableOffsetReceiver);
    }

    /**
     * Each call overwrites the shared offsetUpdateReceiver field and returns it, so callers must
     * keep the result; an unrecognised action returns the previous receiver, or null on first use.
     */
    private BroadcastReceiver createOffsetReceiver(String action){
        switch (action){
            case "Send Z Offset":
                offsetUpdateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String zOffsetString = intent.getStringExtra("current_z_offset");

                        // parseOffset throws if the extra is missing or not a number.
                        currentZOffset = parseOffset(zOffsetString);
                        // Resetting pending to current means pressing Apply right after this sends
                        // the printer's own value back.
                        pendingZOffset = currentZOffset;
                        updateOffsetDisplay(currentZOffset);
                        applyButton.setEnabled(true);
                    }
                };
                break;
            case "Send Available Z Offset Adjustment":
                offsetUpdateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String maxZOffsetString = intent.getStringExtra("max_z_offset");
                        // Only the magnitude of the reported maximum is used, because the range is
                        // symmetric around zero.
                        float max = Math.abs(parseOffset(maxZOffsetString));

                        // The preselected entry depends on currentZOffset at this moment; if the
                        // current offset has not arrived yet, it is 0 and the default entry gets
                        // checked.
                        buildOffsetOptions(max);

                        offsetDisplayContainer.setClickable(true);
                    }
                };
                break;
        }
        return offsetUpdateReceiver;
    }

    /**
     * Picks one of three string formats by sign; zero uses the default format.
     */
    private void updateOffsetDisplay(float offset){
        if (offset > 0) {
            offsetDisplay.setText(getString(R.string.offest_value_pos, offset));
        } else if (offset < 0){
            offsetDisplay.setText(getString(R.string.offest_value_zero, offset));
        } else {
            offsetDisplay.setText(getString(R.string.offest_value_default, offset));
        }
    }

    private void applyOffset() {
        // Negation restores the printer's sign: a displayed -0.3 is sent as 0.3.
        PrinterManager.getInstance().getPrinterClient().sendSetZOffset((pendingZOffset * -1));
        Toast.makeText(getActivity(), R.string.offset_applied , Toast.LENGTH_SHORT).show();
        // Recording the applied index makes the next dialog open with this entry checked.
        selectedIndex = pendingIndex;
        currentZOffset = pendingZOffset;

    }

    // Offsets are shown with the opposite sign of the printer's value
    private float parseOffset(String intentString) {
        return Float.parseFloat(intentString) * -1;
    }

    /**
     * Built fresh on each tap from offsetLabels and selectedIndex; picking an entry changes only
     * the pending offset and the display, not the printer.
     */
    private Dialog createOffsetDialog(){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setSingleChoiceItems(offsetLabels, selectedIndex,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                float zOffset = selectOffset(which);
                updateOffsetDisplay(zOffset);
                pendingIndex = which;
                dialog.dismiss();
            }
        });
        return alertBuilder.create();
    }

    private float selectOffset(int index) {
        // Reads offsetValues, so it works only after buildOffsetOptions has run.
        pendingZOffset = (float) (offsetValues.get(index) * 1.0);
        return pendingZOffset;
    }

    // Builds the selectable offsets from -max to +max in 0.1 mm steps
    private void buildOffsetOptions(float max) {
        offsetValues = new ArrayList<Double>();
        int maxInt = (int) (max * 10);
        int count = 0;
        int exp = -1;
        List<String> labels = new ArrayList<String>();

        // Counts the steps from maxInt down to -maxInt, giving 2 * maxInt + 1 entries; with max
        // 0.35, maxInt is 3 and count is 7.
        for (int i = maxInt; i >= (maxInt * -1); i += (exp * 1.0f)) {
            count++;
        }

        for (int i = 0; i < count; i++) {
            // Entry i is (i - maxInt) tenths; with max 1.25, i 0 gives -1.2, i 12 gives 0.0 and
            // i 24 gives 1.2.
            double value = ((int) ((i * 10 * 0.1f) + (-maxInt))) / 10.0;
            offsetValues.add(value);

            // Exact float comparison; if no entry equals currentZOffset, both indices keep their
            // previous values.
            if ((float) value == currentZOffset) {
                selectedIndex = i;
                pendingIndex = i;
            }

            // Labels append a literal 0, so 0.3 reads "+0.30 mm"; with count 7 the "further" tag
            // goes on index 4 (0.1) and "closer" on index 2 (-0.1), the two entries next to zero.
            if (value > 0) {
                if (i == count - 1) {
                    labels.add("+" + Double.toString(value) + "0 mm (furthest)");
                } else if (i == (count / 2) + 1) {
                    labels.add("+" + Double.toString(value) + "0 mm (further)");
                } else {
                    labels.add("+" + Double.toString(value) + "0 mm");
                }
            } else if (value < 0) {
                if (i == 0) {
                    labels.add(Double.toString(value) + "0 mm (closest)");
                } else if (i == (count / 2) - 1) {
                    labels.add(Double.toString(value) + "0 mm (closer)");
                } else {
                    labels.add(Double.toString(value) + "0 mm");
                }
            } else {
                labels.add(Double.toString(value) + " mm (default)");
            }
        }
        // The label array is rebuilt on each range broadcast and read by the next dialog.
        offsetLabels = labels.toArray(new CharSequence[count]);
    }
}
