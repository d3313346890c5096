package com.quadanor.mobile.activity.printing;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.quadanor.api.printing.PrinterClient;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterNotification;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.BaseActivity;
import com.quadanor.mobile.fragment.printers.PrinterStatusFragment;

/**
 * The default printer's status screen: PrinterStatusFragment under a toolbar, with the printer's
 * commands its buttons and dialogs call. While it is shown the printer is monitored, so its client
 * is connected and every notification reaches the screen.
 */
public class PrinterStatusActivity extends BaseActivity implements PrintCancelListener {

    /**
     * The name this screen goes by for BaseActivity; it is not shown text.
     */
    @Override
    public String getScreenTitle() {
        return "PrinterStatus";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_status);
        // The fragment takes the action bar over in its onCreate, so it is set first.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on a fresh start: after a restore the fragment manager brings the old fragment
        // back, and adding another would stack two.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            Printer printer = ((QuadaNorMobileApp) getApplication()).getActivePrinter();
            // With no active printer the fragment gets an empty bundle, without printer_name.
            if (printer != null) {
                arguments.putString("printer_name", printer.getMachineName());
            }
            PrinterStatusFragment fragment = new PrinterStatusFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connects again after a dropped session; a running client stays as it is.
        ((QuadaNorMobileApp) getApplication()).setMonitoring(true);
    }

    /**
     * Read from the application on every call, so each command goes to the client the app holds at
     * that moment.
     */
    private PrinterClient getPrinterClient() {
        return ((QuadaNorMobileApp) getApplication()).getPrinterClient();
    }

    /**
     * The load filament dialog's continue.
     */
    public void loadFilament() {
        getPrinterClient().sendLoadFilamentCommand();
    }

    /**
     * The unload filament dialog's continue: unloads the filament.
     */
    public void unloadFilament() {
        getPrinterClient().sendUnloadFilamentCommand();
    }

    /**
     * The pause button: resumes a print that is suspended or suspending, pauses any other.
     */
    public void togglePause() {
        // One notification gives both the state and the process id, so the command goes to the
        // process whose state was checked.
        PrinterNotification notification = getPrinterClient().getLatestPrinterNotification();
        if (notification.isSuspendedOrSuspending()) {
            getPrinterClient().sendResumeCommand(notification.getCurrentProcessId());
        } else {
            getPrinterClient().sendPauseCommand(notification.getCurrentProcessId());
        }
    }

    /**
     * The cancel dialog's confirmation: cancels the current process.
     */
    @Override
    public void cancelPrint() {
        // Cancels whichever process the latest notification names.
        getPrinterClient().sendCancelCommand(getPrinterClient().getLatestPrinterNotification().getCurrentProcessId());
    }
}
