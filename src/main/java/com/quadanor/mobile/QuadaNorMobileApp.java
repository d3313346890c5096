package com.quadanor.mobile;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.LogoutProvider;
import com.quadanor.api.ThingiverseClient;
import com.quadanor.api.UserManager;
import com.quadanor.api.printing.LayoutSlicerManager;
import com.quadanor.api.printing.PrinterClient;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.mobile.activity.LoginActivity;
import com.quadanor.ui.QuadanorApplication;

import java.io.File;

/**
 * The application: it makes the one session, API client, printer manager and slicer, and hands
 * them out under the names the screens use.
 */
public class QuadaNorMobileApp extends QuadanorApplication implements LogoutProvider,
        LayoutSlicerManager.LayoutSlicerManagerListener {
    private static final String TAG = "QuadaNorMobileApp";
    private UserManager userManager;
    private ThingiverseClient thingiverseClient;
    private LayoutSlicerManager slicer;
    private Printer polledPrinter;

    @Override
    public void onCreate() {
        super.onCreate();
        userManager = new UserManager(this);
        thingiverseClient = new ThingiverseClient(this, userManager);
        // PrinterManager takes no null credentials once made, so a signed-out start only makes it.
        if (PrinterManager.getInstance() == null || userManager.isSignedIn()) {
            PrinterManager.getInstance(this, userManager.getUsername(), userManager.getOAuthToken());
        }
        slicer = LayoutSlicerManager.getInstance(this, thingiverseClient);
        slicer.setListener(this);
    }

    /**
     * A slice job's file, downloaded: it goes to the default printer (put token, upload, print),
     * and once it is there the screens hear that the print has started.
     */
    @Override
    public void onLayoutSlicerComplete(Exception exception, File downloadedFile) {
        if (exception != null) {
            Log.w(TAG, "slicing failed: " + exception);
            return;
        }
        getPrinterClient().printFile(downloadedFile, new FutureCallback<Boolean>() {
            @Override
            public void onCompleted(Exception e, Boolean sent) {
                if (e != null || !Boolean.TRUE.equals(sent)) {
                    Log.w(TAG, "sending the slice failed: " + e);
                    return;
                }
                LocalBroadcastManager.getInstance(QuadaNorMobileApp.this)
                        .sendBroadcast(new Intent("com.quadanor.api.BROADCAST_PRINT_STARTED"));
            }
        });
    }

    @Override
    public ThingiverseClient getThingiverseClient() {
        return thingiverseClient;
    }

    @Override
    public ThingiverseClient getAccountStore() {
        return thingiverseClient;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public UserManager getAuthManager() {
        return userManager;
    }

    @Override
    public UserManager getSessionCache() {
        return userManager;
    }

    public PrinterManager getPrinterManager() {
        return PrinterManager.getInstance();
    }

    public PrinterManager getPrinterList() {
        return PrinterManager.getInstance();
    }

    public PrinterClient getPrinterClient() {
        return PrinterManager.getInstance().getPrinterClient();
    }

    public Printer getActivePrinter() {
        return PrinterManager.getInstance().getDefaultPrinter();
    }

    public LayoutSlicerManager getSlicer() {
        return slicer;
    }

    public LayoutSlicerManager getSliceWorkflow() {
        return slicer;
    }

    /**
     * Monitoring keeps the default printer's client connected, with its notifications broadcast to
     * the status screens (PrinterStatusFeed). A printer reached only through the reflector also has
     * its status polled there. Turned off, the poll stops; the caller stops the client.
     */
    public void setMonitoring(boolean monitoring) {
        PrinterClient printerClient = getPrinterClient();
        if (monitoring && printerClient != null) {
            printerClient.setPrinterClientListener(new PrinterStatusFeed(this));
            printerClient.start();
            Printer printer = printerClient.getPrinter();
            if (printer != polledPrinter && !printer.isOnLAN() && printer.isOnReflector()) {
                stopReflectorPoll();
                printer.pollReflector(this, userManager.getOAuthToken());
                polledPrinter = printer;
            }
        } else if (!monitoring) {
            stopReflectorPoll();
        }
    }

    private void stopReflectorPoll() {
        if (polledPrinter != null) {
            polledPrinter.stopReflectorPoll();
            polledPrinter = null;
        }
    }

    @Override
    public Class<?> getLoginActivity() {
        return LoginActivity.class;
    }
}
