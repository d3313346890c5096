package com.quadanor.mobile.activity.printing;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.model.Ok;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.BaseActivity;
import com.quadanor.mobile.fragment.printers.AddPrinterFragment;
import com.quadanor.mobile.fragment.printers.DiscoveredPrintersFragment;
import com.quadanor.mobile.fragment.printers.LoadingFragment;
import com.quadanor.mobile.fragment.printers.MyPrintersFragment;

/**
 * The printer list (action com.quadanor.mobile.action.ACTION_PRINTER_LIST). It shows the loading
 * screen until the user's printers are refreshed, then the add-printer tile above the saved
 * printers, or, while none are saved, above the printers found on the network. The screen changes
 * come from callbacks that may arrive while the activity is stopped, so they allow state loss.
 */
public class PrinterListActivity extends BaseActivity
        implements MyPrintersFragment.NoPrintersListener, AddPrinterFragment.AddPrinterListener {

    private boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.printers));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A restored activity gets its fragments back from the system.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, LoadingFragment.newInstance()).commit();
            ((QuadaNorMobileApp) getApplication()).getThingiverseClient().refreshPrinters(new FutureCallback<Ok>() {
                @Override
                public void onCompleted(Exception e, Ok result) {
                    // The refresh reports more than once; the first report ends the loading.
                    if (!loaded && !isFinishing()) {
                        loaded = true;
                        showPrinters();
                    }
                }
            });
        }
    }

    private void showPrinters() {
        PrinterManager printerManager = ((QuadaNorMobileApp) getApplication()).getPrinterManager();
        if (printerManager.getPrinters() != null && printerManager.getPrinters().size() > 0) {
            // The tile's first poll finds the saved printers and shows them (onPrintersFound).
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.add_printer_container, AddPrinterFragment.newInstance(), AddPrinterFragment.TAG)
                    .commitAllowingStateLoss();
        } else {
            onNoPrinters();
        }
    }

    /**
     * No printers are saved: the add-printer tile and the printers found on the network.
     */
    @Override
    public void onNoPrinters() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.add_printer_container, AddPrinterFragment.newInstance(), AddPrinterFragment.TAG)
                .replace(R.id.container, DiscoveredPrintersFragment.newInstance(), DiscoveredPrintersFragment.TAG)
                .commitAllowingStateLoss();
    }

    /**
     * The add-printer tile was tapped: the printers found on the network, which Back leaves for
     * the saved printers.
     */
    @Override
    public void onAddPrinterClicked() {
        if (!(getSupportFragmentManager().findFragmentById(R.id.container) instanceof DiscoveredPrintersFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, DiscoveredPrintersFragment.newInstance(), DiscoveredPrintersFragment.TAG)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Printers are saved: the saved printers. The tile's poll reports this every few seconds, so
     * only the first report changes the screen, and none while the printers found on the network
     * that the tile opened are shown.
     */
    @Override
    public void onPrintersFound() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0
                && !(getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyPrintersFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MyPrintersFragment.newInstance(), MyPrintersFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public String getScreenTitle() {
        return "PrinterList";
    }
}
