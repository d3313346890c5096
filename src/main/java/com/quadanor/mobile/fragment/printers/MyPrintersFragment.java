/*
 * Shows the user's printers from the PrinterManager and keeps the list current. While resumed, it
 * refreshes through the ThingiverseClient at once and then every 30 seconds. It also runs a
 * PrinterDiscoverer whose results fill in the Wi-Fi SSID of owned printers with the same serial
 * number. Tapping a reachable printer makes it the default and opens the status screen, and
 * long-press selection lets the user remove printers. The host activity must implement
 * NoPrintersListener. It is called when the list is empty at creation, null on resume, or empty
 * after a removal.
 */
package com.quadanor.mobile.fragment.printers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quadanor.api.ApiCredentials;
import com.quadanor.api.ThingiverseClient;
import com.quadanor.api.model.Ok;
import com.quadanor.api.printing.PrinterDiscoverer;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.PrinterListAdapter;
import com.quadanor.mobile.PrinterRegistry;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.printing.PrinterStatusActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPrintersFragment extends Fragment {
    public static final String TAG = "MyPrintersFragment";

    private ListView printerList;
    private PrinterListAdapter adapter;
    private PrinterDiscoverer discoverer;
    private NoPrintersListener listener;
    private ArrayList<Printer> printers;
    private PrinterManager printerManager;
    /**
     * Private "Prefs" file; this class only writes the monitoring_stopped flag to it.
     */
    private SharedPreferences prefs;
    /**
     * The host activity, kept for building the offline alert and reading the Wi-Fi SSID inside
     * listener callbacks.
     */
    private Context context;
    /**
     * Non-null only while resumed with a printer list; onPause cancels and clears it.
     */
    private Timer refreshTimer;

    public static MyPrintersFragment newInstance() {
        MyPrintersFragment fragment = new MyPrintersFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MyPrintersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getActivity();
        // A failed cast is only printed, which leaves listener null.
        try {
            listener = (NoPrintersListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
        printerManager = ((QuadaNorMobileApp)getActivity().getApplication()).getPrinterManager();

        if(printerManager == null) {
            ApiCredentials user = new ApiCredentials(getActivity(), "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
            printerManager = PrinterManager.getInstance(getActivity(), user.getUsername(), user.getAccessToken());
        }

        prefs = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // The manager's list at creation time. refreshPrinters later replaces it and pushes the
        // new list into the adapter.
        printers = printerManager.getPrinters();
        adapter = new PrinterListAdapter(getActivity(), printers);
        discoverer = new PrinterDiscoverer();

        // With no printers, the host is told at once, the discoverer gets no listener and no
        // analytics event is sent. Otherwise the page view is tracked with the printer count.
        if (printers == null || printers.size() <= 0) {
            listener.onNoPrinters();
        } else {
            this.discoverer.setPrinterDiscovererListener(this.discovererListener);
            //Track analytics for printer page
            int printerCount = 0;
            // The count is read through the no-argument PrinterManager.getInstance, not the
            // printerManager field, and stays 0 when that list is null.
            if (PrinterManager.getInstance().getPrinters() != null) {
                printerCount = PrinterManager.getInstance().getPrinters().size();
            }
            JSONObject properties = new JSONObject();
            try {
                properties.put("num_printers", printerCount);
            } catch (JSONException e) {
                Log.e(TAG,"Issue getting number of printers count");
            }
            Analytics.getInstance().trackEvent(getActivity(), "My Printers Page", properties);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_printers_list, null);
        final android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity)getActivity();
        activity.getSupportActionBar().setTitle(getString(R.string.my_printers));

        printerList = (ListView)view.findViewById(R.id.printers_listview);
        View footerView = view.findViewById(R.id.footerLoading);
        Animation spinAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotate);
        View progressView = footerView.findViewById(R.id.progress_loading);
        progressView.startAnimation(spinAnimation);
        // Multiple-modal choice mode starts the contextual action bar on long press and routes
        // checks to choiceModeListener; a plain tap still reaches itemClickListener.
        printerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        printerList.setMultiChoiceModeListener(this.choiceModeListener);
        printerList.setOnItemClickListener(this.itemClickListener);
        if (adapter != null) {
            printerList.setAdapter(this.adapter);
        }
        // The footer spinner is animated but kept hidden.
        footerView.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null list sends the host to its no-printer path. An empty but non-null list still
        // refreshes and starts discovery.
        if (printers == null) {
            listener.onNoPrinters();
        } else {
            // Example: resume calls refreshPrinters directly, and the timer (delay 0, period 30000
            // ms) calls it again almost at once, then at 30 s, 60 s and so on. Timer callbacks run
            // on the Timer's background thread.
            refreshPrinters();
            this.discoverer.start();
            //Refresh printers every 30 seconds while this fragment is shown.
            if (refreshTimer == null) {
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        refreshPrinters();
                    }
                }, 0, 30000);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Timer cannot be rescheduled, so the field is cleared and the next onResume
        // builds a new one; purge drops the cancelled task.
        if (discoverer != null) {
            this.discoverer.stop();
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer.purge();
                refreshTimer = null;
            }
        }
    }

    ////////////////Private methods/////////////////////

    private void removeSelectedPrinters() {
        // Checked positions come from a SparseBooleanArray that can hold false entries for
        // unchecked items, so valueAt is tested before each position is used. Each selected
        // printer is tracked for analytics and removed through the manager with the Thingiverse
        // client. The host is told whenever the manager's list is then empty.
        final ListView listView = this.printerList;
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        ThingiverseClient client = ((QuadaNorMobileApp) getActivity().getApplication()).getThingiverseClient();
        List<Printer> toRemove = new ArrayList<Printer>();
        if (checked != null) {
            for(int i = 0; i < checked.size(); i++) {
                Printer p;
                if (checked.valueAt(i)) {
                    p = (Printer)listView.getItemAtPosition(checked.keyAt(i));
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("printer_type", p.getMachineType());
                        properties.put("firmware_version", p.getFirmwareVersion());
                    } catch (JSONException e) {
                        Log.e(TAG, "Error adding analytics for printer delete");
                    }
                    Analytics.getInstance().trackEvent(getActivity(), "Printer Removed", properties);
                    toRemove.add(p);
                    printerManager.removePrinter(p, client);
                    if ((printerManager.getPrinters() == null) || (printerManager.getPrinters().size() == 0)) {
                        listener.onNoPrinters();
                    }
                }
            }
        }

        // Adapter removals wait until the loop ends, so positions read from the checked array
        // still point to the same items during iteration.
        Iterator<Printer> it = toRemove.iterator();
        while (it.hasNext()) {
            ((ArrayAdapter) listView.getAdapter()).remove(it.next());
        }
    }

    //Reloads the printer list once the client has refreshed the printers.
    private void refreshPrinters() {
        ((QuadaNorMobileApp)getActivity().getApplication()).getThingiverseClient().refreshPrinters(
                new com.koushikdutta.async.future.FutureCallback<Ok>() {
                    // Runs whether or not e is set. The manager's current list replaces printers
                    // and goes to the adapter, so a failed refresh still shows whatever the
                    // manager holds.
                    @Override
                    public void onCompleted(Exception e, Ok result) {
                        printers = printerManager.getPrinters();
                        adapter.setPrinters(printers);
                        Log.d(TAG, "Data refreshed from dev reg");
                    }
                });
    }

    //Handlers

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A printer that is neither on the reflector nor on the LAN only gets an alert, whose
            // OK button just dismisses it.
            final Printer printer = (Printer)printerList.getAdapter().getItem(position);
            if (!printer.isOnReflector() && !printer.isOnLAN()) {
                //Alert that printer is currently unavailable.
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle("Printer Unavailable")
                        .setMessage("The printer is currently offline. Please check the printer's connection.")
                        .setNeutralButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .show();
            } else {
                //Go to printer monitoring page.
                PrinterManager printerManager = ((QuadaNorMobileApp)getActivity().getApplication()).getPrinterManager();
                // The default printer is set on the manager read from the application here, and
                // the same printer is selected in PrinterRegistry.
                printerManager.setDefaultPrinter(printer);
                PrinterRegistry.select(printer);
                prefs.edit().putBoolean("monitoring_stopped", false).apply();
                //Bring an existing printer monitoring activity to the front.
                Intent intent = new Intent(getActivity(), PrinterStatusActivity.class);
                // REORDER_TO_FRONT brings an existing status activity forward instead of stacking
                // a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        }
    };

    private PrinterDiscoverer.PrinterDiscovererListener discovererListener = new PrinterDiscoverer.PrinterDiscovererListener() {
        @Override
        public void onPrinterFound() {

        }

        @Override
        public void onPrinterFound(Printer printer) {

            // Printers reporting isApi17AndBelow are ignored entirely.
            if (printer.isApi17AndBelow()) {
                return;
            }
            // Matches by serial number against the manager's list, skipping null entries and null
            // serials. Only the first same-serial entry without an SSID is filled, then the loop
            // stops. Example: owned A (serial S, SSID set) and B (serial S, no SSID), found
            // printer S: A is passed over and B gets the current SSID.
            for (Printer lanPrinter : printerManager.getPrinters()) {
                if (lanPrinter != null) {
                    if (lanPrinter.getSerialNumber() != null) {
                        //Check this printer is one in user's library.
                        if (lanPrinter.getSerialNumber().equals(printer.getSerialNumber())) {
                            if (lanPrinter.getLocalWifiSSID() == null) {
                                //Set this printer's SSID.
                                Log.d(TAG, "Local printer and Reflector printer match: "
                                        + lanPrinter);
                                lanPrinter.setLocalWifiSSID(PrinterManager
                                        .getCurrentWifiSSID(context));
                                break;
                            }
                        }
                    }
                }
            }

        }

        @Override
        public void onException(Exception e) {
            // Discovery errors are only printed; the user sees nothing.
            e.printStackTrace();
        }
    };

    private AbsListView.MultiChoiceModeListener choiceModeListener= new  AbsListView.MultiChoiceModeListener(){
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked){
            // The title follows the checked count: 0 clears it, 1 uses the singular string, and 3
            // gives "3 " followed by the plural string.
            int count = printerList.getCheckedItemCount();
            switch (count) {
                case 0:
                    mode.setTitle(null);
                    break;
                case 1:
                    mode.setTitle(count + " " + getString(R.string.printer_selected));
                    break;
                default:
                    mode.setTitle(count + " " + getString(R.string.printers_selected));
                    break;
            }
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu){
            MenuInflater inflater = mode.getMenuInflater();
            // Returning true lets the action mode start with the remove item in its menu.
            inflater.inflate(R.menu.actionmode_printers, menu);
            return true;
        }
        public boolean onPrepareActionMode(ActionMode mode, Menu menu){
            return true;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item){
            switch (item.getItemId()){
                case R.id.action_remove_printer:
                    removeSelectedPrinters();
                    // Finishing the mode ends the selection once removal is done.
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }
        public void onDestroyActionMode(ActionMode mode){
        }
    };

    /**
     * Implemented by the host activity; onCreate casts getActivity to it.
     */
    public interface NoPrintersListener {
        void onNoPrinters();
    }
}
