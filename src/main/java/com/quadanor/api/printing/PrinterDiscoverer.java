package com.quadanor.api.printing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quadanor.api.printing.model.LANPrintersDiscoverer;
import com.quadanor.api.printing.model.LANPrintersManager;
import com.quadanor.api.printing.model.Printer;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Finds printers on the LAN. While started it broadcasts a discovery request every few seconds
 * from a background thread; the replies are read by a single process-wide thread running
 * LANPrintersDiscoverer.startListening, and LANPrintersManager hands every new printer to the
 * registered discoverer. The listener is called on the main thread.
 */
public class PrinterDiscoverer implements LANPrintersManager.PrintersListChangeListener {
    private static final String TAG = PrinterDiscoverer.class.getSimpleName();
    private static final long BROADCAST_INTERVAL_MILLIS = 5000;
    public static final String BROADCAST_ADDRESS_PROPERTY = "com.quadanor.api.printing.PrinterDiscoverer.broadcastAddress";

    /**
     * Where the discovery request goes. When null, it goes to the subnet broadcast address of
     * every active network interface (the Wi-Fi subnet on a phone) and to 255.255.255.255.
     * Set it, or the system property BROADCAST_ADDRESS_PROPERTY, to a loopback address to keep
     * discovery on this machine.
     */
    public static volatile String broadcastAddress = System.getProperty(BROADCAST_ADDRESS_PROPERTY);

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
        if (started) {
            return;
        }
        started = true;
        synchronized (PrinterDiscoverer.class) {
            registeredDiscoverer = this;
            LANPrintersManager.getInstance().setPrinterDiscovererListener(this);
            startListenerThread();
        }

        // A printer is handed on only the first time it is seen, so replay those found earlier.
        for (Printer printer : new ArrayList<>(LANPrintersManager.getInstance().getAllDiscoveredPrintersArray())) {
            onPrintsListChanged(printer.getSerialNumber());
            onPrintsListChanged(printer);
        }

        broadcastThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (started) {
                    sendBroadcasts();
                    try {
                        Thread.sleep(BROADCAST_INTERVAL_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, TAG + " broadcast");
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
                LANPrintersDiscoverer.sendBroadcastOn(address);
            }
        } catch (Exception e) {
            Log.w(TAG, "broadcast failed: " + e);
            handleException(e);
        }
    }

    private static ArrayList<InetAddress> getBroadcastAddresses() throws Exception {
        ArrayList<InetAddress> addresses = new ArrayList<>();
        String address = broadcastAddress;
        if (address != null) {
            addresses.add(InetAddress.getByName(address));
            return addresses;
        }
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                continue;
            }
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                if (interfaceAddress.getBroadcast() != null) {
                    addresses.add(interfaceAddress.getBroadcast());
                }
            }
        }
        addresses.add(InetAddress.getByName("255.255.255.255"));
        return addresses;
    }

    private void handleException(final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (printerDiscovererListener != null) {
                    printerDiscovererListener.onException(e);
                }
            }
        });
    }

    /* === LANPrintersManager.PrintersListChangeListener, called on the listening thread === */
    @Override
    public void onPrintsListChanged(String serial) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (started && printerDiscovererListener != null) {
                    printerDiscovererListener.onPrinterFound();
                }
            }
        });
    }

    @Override
    public void onPrintsListChanged(final Printer printer) {
        // Every printer that answered the broadcast is reachable on the LAN.
        printer.setIsOnLAN(true);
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
