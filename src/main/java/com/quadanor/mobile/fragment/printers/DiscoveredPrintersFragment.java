/*
 * Lists printers found on the local network that the user does not already own. From there the
 * user can connect to one, add one by IP address, or run the setup wizard. A PrinterDiscoverer,
 * created in onCreate and run only between onResume and onPause, feeds discovererListener. That
 * listener passes each printer through addDiscoveredPrinter for de-duplication, sorting and
 * registration. Manual entry goes through a dialog and ManualPrinterIdentifier; its result is
 * added the same way and then sent straight to connection confirmation. Connection and wizard
 * screens are started for result, and onActivityResult chains them by request code.
 */
package com.quadanor.mobile.fragment.printers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quadanor.api.ApiCredentials;
import com.quadanor.api.printing.ManualPrinterIdentifier;
import com.quadanor.api.printing.PrinterDiscoverer;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.mobile.DiscoveredPrinterAdapter;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.PrinterRegistry;
import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;
import com.quadanor.mobile.fragment.dialog.AddPrinterDialogFragment;
import com.quadanor.mobile.activity.first.run.FreNetworkConfigurationActivity;
import com.quadanor.mobile.activity.first.run.FrePrepPrinterActivity;
import com.quadanor.mobile.activity.first.run.FreStartupActivity;
import com.quadanor.mobile.activity.printing.ConfirmConnectionActivity;
import com.quadanor.mobile.activity.printing.ConnectionInfoActivity;
import com.quadanor.mobile.activity.printing.PrinterStatusActivity;

import java.util.ArrayList;
import java.util.Comparator;

public class DiscoveredPrintersFragment extends Fragment {
    public static final String TAG = "DiscoveredPrintersFragment";

    /**
     * Request codes only tell onActivityResult which started activity is returning, so each must
     * stay distinct from the others.
     */
    private static final int AC_REQ_CONFIRM_CONNECTION = 7673;
    private static final int AC_REQ_SETUP_START = 7674;
    private static final int AC_REQ_NETWORK_SETUP = 7675;
    private static final int AC_REQ_PRINTER_PREP_POSTEXEC = 7677;
    private static final int AC_REQ_PRINTER_PREP = 7678;
    private static final String EXTRA_PRINTER = "EXTRA_PRINTER";

    private ListView printerList;
    private View footerView;
    /**
     * Holds every printer accepted by addDiscoveredPrinter in arrival order and serves only the
     * duplicate check. List positions come from the adapter, which is re-sorted.
     */
    private ArrayList<Printer> discoveredPrinters;
    private PrinterDiscoverer discoverer;
    private PrinterManager printerManager;

    public static DiscoveredPrintersFragment newInstance() {
        DiscoveredPrintersFragment fragment = new DiscoveredPrintersFragment();
        return fragment;
    }

    public DiscoveredPrintersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // When the application holds no manager, one is obtained through
        // PrinterManager.getInstance using the username and access token from ApiCredentials.
        printerManager = ((QuadaNorMobileApp)getActivity().getApplication()).getPrinterManager();

        if(printerManager == null) {
            ApiCredentials user = new ApiCredentials(getActivity(), "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
            printerManager = PrinterManager.getInstance(getActivity(), user.getUsername(), user.getAccessToken());
        }

        this.discoveredPrinters = new ArrayList<Printer>();
        this.discoverer = new PrinterDiscoverer();
        this.discoverer.setPrinterDiscovererListener(discovererListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_printers_list, null);
        // The cast requires the host to be an AppCompatActivity, since the title goes on its
        // support action bar.
        final android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity)getActivity();
        activity.getSupportActionBar().setTitle(getString(R.string.add_a_printer));

        printerList = (ListView)view.findViewById(R.id.printers_listview);
        footerView = view.findViewById(R.id.footerLoading);
        // The spinner animation starts while the footer is hidden, so it is already turning when a
        // manual IP check makes the footer visible.
        Animation spinAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotate);
        View progressView = footerView.findViewById(R.id.progress_loading);
        progressView.startAnimation(spinAnimation);
        footerView.setVisibility(View.GONE);

        printerList.setOnItemClickListener(this.itemClickListener);

        DiscoveredPrinterAdapter adapter = new DiscoveredPrinterAdapter(getActivity());
        printerList.setAdapter(adapter);

        View setupHeader = view.findViewById(R.id.setup_header);
        setupHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session's selected printer is cleared before the wizard starts, so the
                // wizard begins without a preselected printer.
                SetupSession s = SetupSession.getInstance();
                s.selectPrinter(null);
                startSetupWizard();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Discovery runs only while the fragment is resumed. onPause stops it, so no printers are
        // added in the background.
        this.discoverer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.discoverer.stop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates through the activity's menu inflater rather than the one passed in; both items
        // are handled in onOptionsItemSelected.
        getActivity().getMenuInflater().inflate(R.menu.menu_printers, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.connect_via_ip:
                showManualAddDialog();
                return true;
            case R.id.not_seeing_printer:
                Intent i = new Intent(getActivity(), ConnectionInfoActivity.class);
                startActivity(i);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Wizard chain: an OK from setup start opens network setup. Network setup OK opens printer
        // prep awaiting a result, and cancel restarts the wizard. Prep OK opens the status screen
        // only if a default printer now exists, and cancel again restarts the wizard. A confirmed
        // connection finishes the host activity. Other request codes, and results with no branch,
        // are ignored.
        switch (requestCode) {
            case AC_REQ_CONFIRM_CONNECTION:
                if (resultCode == Activity.RESULT_OK) {
                    getActivity().finish();
                    return;
                }
                break;
            case AC_REQ_SETUP_START:
                if (resultCode == Activity.RESULT_OK) {
                    startNetworkSetup();
                }
                break;
            case AC_REQ_NETWORK_SETUP:
                if (resultCode == Activity.RESULT_OK) {
                    startPrinterPrep(true);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    startSetupWizard();
                }

                break;
            // An OK result here opens printer prep without waiting for its result, so no further
            // step follows it.
            case AC_REQ_PRINTER_PREP:
                if (resultCode == Activity.RESULT_OK) {
                    startPrinterPrep(false);
                }
                break;
            case AC_REQ_PRINTER_PREP_POSTEXEC:
                if (resultCode == Activity.RESULT_OK) {
                    Printer defaultPrinter = printerManager.getDefaultPrinter();
                    if (defaultPrinter != null) {
                        startActivity(new Intent(getActivity(), PrinterStatusActivity.class));
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    startSetupWizard();
                }
                break;
        }
    }

    private void startSetupWizard() {
        Intent i = new Intent(getActivity(), FreStartupActivity.class);
        startActivityForResult(i, AC_REQ_SETUP_START);
    }

    private void startNetworkSetup() {
        Intent i = new Intent(getActivity(), FreNetworkConfigurationActivity.class);
        startActivityForResult(i, AC_REQ_NETWORK_SETUP);
    }

    /**
     * With true, the prep result arrives under AC_REQ_PRINTER_PREP_POSTEXEC and drives the next
     * wizard step; with false, the prep screen is started without any result handling.
     */
    private void startPrinterPrep(boolean needResultFromPrinterPrepActivity) {
        Intent i = new Intent(getActivity(),FrePrepPrinterActivity.class);
        if (needResultFromPrinterPrepActivity) {
            startActivityForResult(i, AC_REQ_PRINTER_PREP_POSTEXEC);
        } else {
            startActivity(i);
        }
    }

    private void connectToPrinter(Printer printer) {
        Intent i = new Intent(getActivity(), ConfirmConnectionActivity.class);
        // The printer travels to the confirmation screen as an extra under EXTRA_PRINTER, so
        // Printer must be storable in an Intent.
        i.putExtra(EXTRA_PRINTER, printer);
        startActivityForResult(i, AC_REQ_CONFIRM_CONNECTION);
    }

    /**
     * A printer is dropped if the manager already holds it, or if any already listed entry matches
     * it. A second report of the same printer therefore neither reappears in the list nor
     * registers again.
     */
    private void addDiscoveredPrinter(Printer printer) {
        if (this.printerManager.hasPrinter(printer)) {
            return;
        }

        boolean exists = false;
        for(Printer p : this.discoveredPrinters) {
            if (p.matches(printer)) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            // Each new printer goes into both the tracking list and the adapter, then the whole
            // adapter is re-sorted. The visible order follows comparePrinters after every
            // insertion rather than arrival order.
            this.discoveredPrinters.add(printer);
            ((ArrayAdapter) printerList.getAdapter()).add(printer);
            // Sort printers. Auth, then by name.
            ((ArrayAdapter) printerList.getAdapter()).sort(new Comparator() {
                @Override
                public int compare(Object printerLhs, Object printerRhs) {
                    return comparePrinters((Printer)printerLhs, (Printer)printerRhs);
                }

                // The default-printer check runs only when both printers are authorized, so the
                // last known printer is promoted only within the authorized group. Example:
                // authorized "Zeta" against unauthorized "Alpha" takes the mixed branch and
                // returns -1 for Zeta, so Zeta sorts first despite its name. Two unauthorized
                // printers fall to case-insensitive name order.
                public int comparePrinters(Printer printerLhs, Printer printerRhs) {
                    boolean lhsAuth = printerLhs.isAuthorized();
                    boolean rhsAuth = printerRhs.isAuthorized();

                    // Sort such that, in order of precedence:
                    // The last known connected printer is first.
                    // Authorized printers come before unauthorized ones.
                    // Alphabetical order.
                    if (lhsAuth && rhsAuth) {
                        Printer lastKnownPrinter = null;
                        if( printerManager != null) {
                            lastKnownPrinter = printerManager.getDefaultPrinter();
                        }
                        if (lastKnownPrinter != null) {
                            if (lastKnownPrinter.matches(printerLhs)) {
                                return -1;
                            } else if (lastKnownPrinter.matches(printerRhs)) {
                                return 1;
                            }
                        }
                        return printerLhs.getMachineName().compareToIgnoreCase(printerRhs.getMachineName());
                    } else if (printerLhs.isAuthorized() != printerRhs.isAuthorized()) {
                        return !printerLhs.isAuthorized() ? 1 : -1;
                    } else {
                        return printerLhs.getMachineName().compareToIgnoreCase(printerRhs.getMachineName());
                    }
                }
            });

            // Registration happens only for printers that passed both duplicate checks.
            PrinterRegistry.register(printer);
        }
    }

    private void showError(Exception error) {
        // Toasts only while attached to an activity. The error's toString is appended to the
        // localized prefix.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.error_toast) + " " + error, Toast.LENGTH_LONG).show();
        }
    }

    //handlers

    private ManualPrinterIdentifier.PrinterStatusListener getManualPrinterStatusListener() {
        // Both callbacks hide the footer spinner that onAdd showed. A printer that answers is
        // stamped with the current Wi-Fi SSID and added like a discovered one. It is then opened
        // for confirmation even when addDiscoveredPrinter skipped it as owned or duplicate. A
        // failure is only logged, so the user sees no message.
        return new ManualPrinterIdentifier.PrinterStatusListener() {
            @Override
            public void onPrinterStatusUpdated(Printer printer) {
                footerView.setVisibility(View.GONE);
                printer.setLocalWifiSSID(PrinterManager.getCurrentWifiSSID(getActivity().getApplicationContext()));
                addDiscoveredPrinter(printer);
                connectToPrinter(printer);
            }

            @Override
            public void onException(Exception e) {
                Log.i(TAG, "couldn't get printer status; " + e);
                footerView.setVisibility(View.GONE);
            }
        };
    }

    /**
     * A fresh identifier is created for each dialog. The keyboard is forced up before the dialog
     * shows so typing can start at once.
     */
    private void showManualAddDialog() {
        final AddPrinterDialogFragment dialog = AddPrinterDialogFragment.newInstance();
        final ManualPrinterIdentifier identifier = new ManualPrinterIdentifier(getActivity());
        this.showKeyboard();

        dialog.setListener(new AddPrinterDialogFragment.Listener() {
            @Override
            public void onCancel() {
                Log.d(TAG, "Cancelled");
            }

            @Override
            public void onAdd(String ipAddress) {
                // The footer becomes visible before startCheck so the spinner covers the whole
                // check; the status listener hides it again.
                dialog.dismiss();
                identifier.setPrinterStatusListener(getManualPrinterStatusListener());
                footerView.setVisibility(View.VISIBLE);
                identifier.startCheck(ipAddress);
                Analytics.getInstance().trackEvent(getActivity(), "Connect Printer IP Address", null);
            }
        });
        // Shown through the child fragment manager, so the dialog belongs to this fragment.
        dialog.show(this.getChildFragmentManager(), AddPrinterDialogFragment.class.getSimpleName());
    }

    public void showKeyboard(){
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput with SHOW_FORCED raises the soft keyboard. Being a toggle, calling it
        // while the keyboard is already showing can hide it instead.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    //Listeners

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the sorted adapter, not discoveredPrinters, whose order
            // differs.
            ArrayAdapter<Printer> adapter = (ArrayAdapter<Printer>)printerList.getAdapter();
            Printer printer = adapter.getItem(position);
            connectToPrinter(printer);
        }
    };

    private PrinterDiscoverer.PrinterDiscovererListener discovererListener = new PrinterDiscoverer.PrinterDiscovererListener() {
        // The no-argument callback is ignored; only the variant carrying a Printer adds anything.
        @Override
        public void onPrinterFound() {

        }

        @Override
        public void onPrinterFound(Printer printer) {
            // Each discovered printer is stamped with the Wi-Fi SSID current at discovery time
            // before the duplicate check.
            printer.setLocalWifiSSID(PrinterManager.getCurrentWifiSSID(getActivity()));
            addDiscoveredPrinter(printer);
        }

        @Override
        public void onException(Exception e) {
            // Discovery errors are both logged and toasted, unlike manual-check errors, which are
            // only logged.
            Log.w(TAG, "some problem: " + e);
            showError(e);
        }
    };

}
