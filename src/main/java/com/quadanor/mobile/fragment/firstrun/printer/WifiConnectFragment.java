/*
 * Reacts to each hotspot session notification, whether it arrives by local broadcast or is re-read
 * on resume, according to the printer's process step. It sends the setup name once, lists access
 * points for the user to pick, shows progress while connecting, and finishes the activity when the
 * printer reports a Wi-Fi or Ethernet connection. A tapped open network connects at once; a
 * secured one first asks for its password in a dialog. The accessPoints list is shared between the
 * notification handler and the row taps, so a row's position picks its access point.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadanor.api.printing.EncryptedPrinterClient;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.PrinterNotification;
import com.quadanor.api.printing.model.PrinterResponse;
import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the printer on the phone's home Wi-Fi during printer setup, over the hotspot session: the
 * printer is given the name chosen before, lists the access points it sees, and joins the one the
 * user picks (with its password when it needs one). Once it is connected the screen closes with
 * RESULT_OK.
 */
public class WifiConnectFragment extends Fragment {
    public static final String TAG = "WifiConnectFragment";

    private TextView infoText;
    private ListView listView;
    private final List<PrinterResponse.AccessPoint> accessPoints = new ArrayList<>();
    /**
     * Set on the first kNameMachine notification, so repeated notifications at that step send the
     * name only once per fragment instance.
     */
    private boolean nameSent;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's contents are not read; the client's latest notification is handled
            // instead.
            onNotification(getClient().getLatestPrinterNotification());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_connect, container, false);
        infoText = (TextView) view.findViewById(R.id.infoText);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrinterResponse.AccessPoint accessPoint = accessPoints.get(position);
                if (accessPoint.isPasswordRequired()) {
                    askPassword(accessPoint);
                } else {
                    connect(accessPoint, "");
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hotspot session's listener broadcasts each notification it receives.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver,
                new IntentFilter("com.quadanor.api.BROADCAST_PRINTER_STATUS_UPDATE_SSL"));
        // Replays the latest notification, so a step reached while the screen was paused is
        // handled at once rather than at the next broadcast.
        onNotification(getClient().getLatestPrinterNotification());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register in onResume; between onPause and onResume no broadcasts reach
        // the fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
    }

    private EncryptedPrinterClient getClient() {
        return PrinterManager.getInstance().getEncryptedPrinterClient();
    }

    /**
     * Error notifications are checked before the process step, so a failed join returns to the
     * picker whatever step is reported.
     */
    private void onNotification(PrinterNotification notification) {
        if (notification == null) {
            return;
        }
        if (notification.isErrorNotification()) {
            // A failed connection (a wrong password, say): the user picks again.
            infoText.setText(notification.getErrorMessage());
            showAccessPoints(notification);
            return;
        }
        // Steps not listed leave the screen as it is.
        switch (notification.getProcessStep()) {
            case kNameMachine:
                if (!nameSent) {
                    nameSent = true;
                    getClient().sendChangeName(SetupSession.getInstance().getPrinterName());
                }
                break;
            case kConfigureHotspot:
                infoText.setText(R.string.select_wifi_network);
                showAccessPoints(notification);
                break;
            case kConnectingHotspot:
                infoText.setText(R.string.connecting_printer_to_wifi);
                listView.setVisibility(View.INVISIBLE);
                break;
            case kConnectedHotspot:
            case kWifiSetupEthernetConnected:
                // Either connection ends the step with RESULT_OK.
                finishNetworkSetup();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the list from this notification. The field is cleared first so that the row
     * positions, built from it in the same order, match its entries; a notification without access
     * points leaves an empty list.
     */
    private void showAccessPoints(PrinterNotification notification) {
        List<String> names = new ArrayList<>();
        accessPoints.clear();
        if (notification.getAccessPoints() != null) {
            accessPoints.addAll(notification.getAccessPoints());
        }
        for (PrinterResponse.AccessPoint accessPoint : accessPoints) {
            names.add(accessPoint.getSsid());
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Cancel only closes the dialog; the list stays visible for another pick.
     */
    private void askPassword(final PrinterResponse.AccessPoint accessPoint) {
        final EditText password = new EditText(getActivity());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.wifi_password_for, accessPoint.getSsid()))
                .setView(password)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connect(accessPoint, password.getText().toString());
                    }
                })
                .setNegativeButton(R.string.alert_cancel, null)
                .create().show();
    }

    /**
     * The list is hidden before the command goes out, so no second network can be picked while
     * this one connects; an error notification shows it again. Open networks get an empty
     * password.
     */
    private void connect(PrinterResponse.AccessPoint accessPoint, String password) {
        infoText.setText(R.string.connecting_printer_to_wifi);
        listView.setVisibility(View.INVISIBLE);
        getClient().sendSetWifiConnection(accessPoint.getPath(), password, accessPoint.getSsid());
    }

    /**
     * Connected notifications can repeat, and the fragment may already be detached; the checks
     * keep the activity from being finished twice or used when it is gone.
     */
    private void finishNetworkSetup() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
