package com.quadanor.api.printing;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quadanor.api.printing.model.LANPrintersDiscoverer;
import com.quadanor.api.printing.model.LANPrintersManager;
import com.quadanor.api.printing.model.Printer;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Finds printers on the LAN. While started it broadcasts a discovery request every few seconds
 * from a background thread; the replies are read by a single process-wide thread running
 * LANPrintersDiscoverer.startListening, and LANPrintersManager hands every new printer to the
 * registered discoverer. The listener is called on the main thread.
 */
public class PrinterDiscoverer implements LANPrintersManager.PrintersListChangeListener {
    private static final String TAG = PrinterDiscoverer.class.getSimpleName();
    private static final long BROADCAST_INTERVAL_MILLIS = 5000;
    private static Thread listenerThread;
    private static PrinterDiscoverer registeredDiscoverer;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PrinterDiscovererListener printerDiscovererListener;
    private volatile boolean started;
    private Thread broadcastThread;

    public interface PrinterDiscovererListener {
        void onPrinterFound();
        void onPrinterFound(Printer printer);
        void onException(Exception e);
    }

    public void setPrinterDiscovererListener(PrinterDiscovererListener listener) {
        this.printerDiscovererListener = listener;
    }

    public void start() {
        // A second start is a no-op; only the first call registers and starts the broadcast
        // thread.
        if (started) {
            return;
        }
        started = true;
        synchronized (PrinterDiscoverer.class) {
            // Only one discoverer receives printers at a time, and the last one started takes the
            // slot.
            registeredDiscoverer = this;
            LANPrintersManager.getInstance().setPrinterDiscovererListener(this);
            startListenerThread();
        }

        // A printer is handed on only the first time it is seen, so replay those found earlier.
        for (Printer printer : new ArrayList<>(LANPrintersManager.getInstance().getAllDiscoveredPrintersArray())) {
            // The loop walks a copy, since the listening thread may add printers meanwhile. Each
            // replayed printer posts both callbacks.
            onPrintersListChanged(printer.getSerialNumber());
            onPrintersListChanged(printer);
        }

        broadcastThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends at once, then every 5000 ms, until stop clears started.
                while (started) {
                    sendBroadcasts();
                    try {
                        Thread.sleep(BROADCAST_INTERVAL_MILLIS);
                    } catch (InterruptedException e) {
                        // stop interrupts the sleep, so the thread ends without waiting out the
                        // interval.
                        return;
                    }
                }
            }
        }, TAG + " broadcast");
        // Daemon, so this thread does not hold the process open.
        broadcastThread.setDaemon(true);
        broadcastThread.start();
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        if (broadcastThread != null) {
            broadcastThread.interrupt();
            broadcastThread = null;
        }
        synchronized (PrinterDiscoverer.class) {
            // Another discoverer may have taken the single slot since; leave it in place.
            if (registeredDiscoverer == this) {
                LANPrintersManager.getInstance().setPrinterDiscovererListener(null);
                registeredDiscoverer = null;
            }
        }
    }

    // startListening blocks for the life of the process, so only one thread ever runs it.
    private static void startListenerThread() {
        // Started once per process and never reset, even after every discoverer stops.
        if (listenerThread != null) {
            return;
        }
        // Bind the reply socket here, before the listening and broadcasting threads could both
        // try to create the discoverer.
        LANPrintersDiscoverer.getInstance();
        listenerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LANPrintersDiscoverer.startListening();
            }
        }, TAG + " listener");
        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    private void sendBroadcasts() {
        try {
            for (InetAddress address : getBroadcastAddresses()) {
                // One failing address ends this round; the next round tries again after the
                // interval.
                LANPrintersDiscoverer.sendBroadcastOn(address);
            }
        } catch (Exception e) {
            Log.w(TAG, "broadcast failed: " + e);
            handleException(e);
        }
    }

    /**
     * The broadcast address of the Wi-Fi network the phone is on; none while it has no Wi-Fi
     * address (or before the PrinterManager that holds the context exists).
     */
    private static ArrayList<InetAddress> getBroadcastAddresses() throws Exception {
        ArrayList<InetAddress> addresses = new ArrayList<>();
        PrinterManager manager = PrinterManager.getInstance();
        if (manager == null) {
            return addresses;
        }
        WifiManager wifiManager = (WifiManager) manager.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager != null ? wifiManager.getDhcpInfo() : null;
        if (dhcp == null || dhcp.ipAddress == 0) {
            return addresses;
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // DhcpInfo holds the first octet in the lowest byte, so the bytes are taken from low to
        // high.
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> (k * 8)) & 0xFF);
        }
        addresses.add(InetAddress.getByAddress(quads));
        return addresses;
    }

    private void handleException(final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the found callbacks, errors are passed on even after stop.
                if (printerDiscovererListener != null) {
                    printerDiscovererListener.onException(e);
                }
            }
        });
    }

    /* === LANPrintersManager.PrintersListChangeListener, called on the listening thread === */
    @Override
    public void onPrintersListChanged(String serial) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread, so callbacks queued before stop are dropped.
                if (started && printerDiscovererListener != null) {
                    printerDiscovererListener.onPrinterFound();
                }
            }
        });
    }

    @Override
    public void onPrintersListChanged(final Printer printer) {
        // Every printer that answered the broadcast is reachable on the LAN.
        printer.setIsOnLAN(true);
        // The flag is set on the listening thread, before the main thread sees the printer.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (started && printerDiscovererListener != null) {
                    printerDiscovererListener.onPrinterFound(printer);
                }
            }
        });
    }
}
