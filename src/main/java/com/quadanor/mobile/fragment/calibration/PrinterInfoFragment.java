/*
 * Fills a two-section printer information screen: machine name, firmware and toolhead in the first
 * section, connection details in the second. onCreateView binds the views, captures the default
 * printer, and registers receivers for network and toolhead broadcasts. It then requests both
 * kinds of data, sets the MAC address from the connected printer's serial number and logs an
 * analytics event. Network broadcasts flow through updateNetwork into updateDns, and toolhead
 * broadcasts go to updateToolhead. The receivers stay registered until onDestroyView.
 */
package com.quadanor.mobile.fragment.calibration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.NetworkResponse;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PrinterInfoFragment extends Fragment {

    public static final String TAG = "PrinterInfoFragment";

    private TextView machineNameView;
    private TextView firmwareVersionView;
    private TextView toolheadTempView;
    private TextView toolheadStateView;
    private TextView connectionTypeView;
    private TextView ipAddressView;
    private TextView subnetMaskView;
    private TextView gatewayView;
    private TextView wifiSsidView;
    private TextView macAddressView;

    /**
     * Parallel arrays of three: index i holds the value view and the label view of the i-th DNS
     * row. bindViews fills them and updateDns trims them.
     */
    private TextView[] dnsValueViews;
    private TextView[] dnsLabelViews;

    private BroadcastReceiver netReceiver;
    private BroadcastReceiver toolheadReceiver;

    private String hoursAbbrev;
    private String minutesAbbrev;
    private String secondsAbbrev;

    /**
     * Captured once in onCreateView from PrinterManager's default printer. updateNetwork reads its
     * name, firmware and IP address, so it must be non-null by the time a network broadcast
     * arrives.
     */
    private Printer printer;
    private Float toolheadTemp;
    /**
     * Starts as true; a toolhead broadcast without "toolhead_data" keeps the previous value,
     * because the field is passed as the default.
     */
    private Boolean toolheadAttached = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View printerInfoView = inflater.inflate(R.layout.fragment_printer_info, null);
        printer = PrinterManager.getInstance().getDefaultPrinter();

        bindViews(printerInfoView);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(getString(R.string.printer_info_title));

        hoursAbbrev = getString(R.string.hours_abbrev);
        minutesAbbrev = getString(R.string.minutes_abbrev);
        secondsAbbrev = getString(R.string.seconds_abbrev);

        netReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkResponse response = intent.getParcelableExtra("network_response_data");
                updateNetwork(response);
            }
        };

        toolheadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                toolheadAttached = intent.getBooleanExtra("toolhead_data", toolheadAttached);
                // A broadcast without "toolhead_temp" yields 0.
                toolheadTemp = intent.getFloatExtra("toolhead_temp", 0);

                updateToolhead(toolheadAttached, toolheadTemp);
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(netReceiver, new IntentFilter("Send Net Data"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(toolheadReceiver, new IntentFilter("Send Toolhead Data"));

        // Get printer network information
        PrinterManager.getInstance().getPrinterClient().sendGetNetInfo();

        // Get current state of the toolhead
        PrinterManager.getInstance().getPrinterClient().sendGetSystemInformationCommand();

        // The MAC comes from the printer client's current printer, not from the default printer
        // captured above; formatMacAddress needs a serial of at least 12 characters.
        macAddressView.setText(formatMacAddress(PrinterManager.getInstance().getPrinterClient().getPrinter().getSerialNumber()));

        // Send analytics data
        JSONObject json = new JSONObject();

        // Fields are added only when a default printer exists. On a null pointer or JSON failure
        // the error is logged, and the event below is still sent with whatever fields were put
        // before the failure.
        try {
            if (printer != null) {
                json.put("printer_type", printer.getMachineType());
                json.put("firmware_version", printer.getFirmwareVersion());
                json.put("extruder_id", printer.getToolID());
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Exception trying to get printer details :>" + printer);
        } catch (JSONException e) {
            Log.e(TAG, "Exception trying to get printer details :> " + printer);
        }

        Analytics.getInstance().logEvent(getActivity(), "Settings Printer Info", json);

        return printerInfoView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(netReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(toolheadReceiver);
    }

    /**
     * Formatting uses "%.1f" with the default locale, so 215.34 shows as "215.3". When detached
     * the temperature text is "0", whatever value arrived.
     */
    private void updateToolhead(Boolean toolStatus, Float toolTemp) {
        // Show attached/detached state; when attached, show the temperature with one decimal.

        if (toolStatus) {
            toolheadStateView.setText(R.string.attached);
            toolheadTempView.setText(String.format("%.1f", toolTemp));
        } else {
            toolheadStateView.setText(R.string.detached);
            toolheadTempView.setText("0");
        }
    }

    private void updateNetwork(NetworkResponse response) {
        machineNameView.setText(printer.getMachineName());
        firmwareVersionView.setText(printer.getFirmwareVersion().toString());
        connectionTypeView.setText(response.getConnectionType().toUpperCase());
        ipAddressView.setText(printer.getIpAddress());
        subnetMaskView.setText(response.getSubnetMask());
        gatewayView.setText(response.getGateway());
        wifiSsidView.setText(PrinterManager.getCurrentWifiSSID(getActivity()));

        updateDns(response);
    }

    /**
     * Shows at most three DNS entries. numShown is the smaller of the response count and 3; rows
     * from numShown up to 2 are hidden, and rows below numShown get text. For example, one server
     * hides rows 1 and 2 and fills row 0, while five servers fill all three rows and drop the last
     * two. This method only ever hides rows.
     */
    private void updateDns(NetworkResponse response) {

        int numDns = response.getDns().length;
        int numDnsDisplayed = 3;

        // Hide children
        int numShown = numDns > numDnsDisplayed ? numDnsDisplayed : numDns;
        for (int i = numShown; i < numDnsDisplayed; i++) {
            dnsValueViews[i].setVisibility(View.GONE);
            dnsLabelViews[i].setVisibility(View.GONE);
        }

        // Update children
        for (int i = 0; i < numShown; i++) {
            dnsValueViews[i].setText(response.getDns()[i]);
        }
    }

    /**
     * Looks up each row view by its section, row and column id. It must run before any update
     * method, since those write through these fields.
     */
    private void bindViews(View printerInfoView) {
        machineNameView = (TextView) printerInfoView.findViewById(R.id.sec_1_row_0_col_1);
        firmwareVersionView = (TextView) printerInfoView.findViewById(R.id.sec_1_row_1_col_1);
        toolheadTempView = (TextView) printerInfoView.findViewById(R.id.sec_1_row_2_col_1);
        toolheadStateView = (TextView) printerInfoView.findViewById(R.id.sec_1_row_3_col_1);
        connectionTypeView = (TextView) printerInfoView.findViewById(R.id.sec_2_row_0_col_1);
        ipAddressView = (TextView) printerInfoView.findViewById(R.id.sec_2_row_1_col_1);
        subnetMaskView = (TextView) printerInfoView.findViewById(R.id.sec_2_row_2_col_1);
        gatewayView = (TextView) printerInfoView.findViewById(R.id.sec_2_row_3_col_1);
        wifiSsidView = (TextView) printerInfoView.findViewById(R.id.sec_2_row_5_col_1);
        macAddressView = (TextView) printerInfoView.findViewById(R.id.sec_2_row_6_col_1);

        dnsValueViews = new TextView[3];
        dnsLabelViews = new TextView[3];

        dnsValueViews[0] = (TextView) printerInfoView.findViewById(R.id.sec_2_row_4_col_1_1);
        dnsLabelViews[0] = (TextView) printerInfoView.findViewById(R.id.sec_2_row_4_col_0_1);
        dnsValueViews[1] = (TextView) printerInfoView.findViewById(R.id.sec_2_row_4_col_1_2);
        dnsLabelViews[1] = (TextView) printerInfoView.findViewById(R.id.sec_2_row_4_col_0_2);
        dnsValueViews[2] = (TextView) printerInfoView.findViewById(R.id.sec_2_row_4_col_1_3);
        dnsLabelViews[2] = (TextView) printerInfoView.findViewById(R.id.sec_2_row_4_col_0_3);
    }

    private String formatMacAddress(String sn) {
        // Takes the last 12 characters of the serial number and
        // separates them into colon-delimited pairs.

        String mac = sn.substring(sn.length() - 12);

        // Walks i over 2, 4, 6, 8 and 10 and inserts a colon at i + offset, where offset counts
        // the colons already added. For AABBCCDDEEFF the colons land at 2, 5, 8, 11 and 14, giving
        // AA:BB:CC:DD:EE:FF. A serial shorter than 12 characters makes substring throw.
        int offset = 0;
        for (int i = 2; i < 12; i += 2) {
            StringBuilder builder = new StringBuilder(mac);
            builder.insert(i + offset, ":");
            offset++;

            mac = builder.toString();
        }

        return mac;
    }
}
