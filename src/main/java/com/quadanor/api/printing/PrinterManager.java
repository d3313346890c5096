/*
 * Keeps one shared list of known printers and the chosen default, saving both to SharedPreferences
 * (the list as JSON, the default as a serial) and rebuilding them when the single instance is
 * first created. The list is one ArrayList split into ordered sections: the default at index 0,
 * then LAN, reflector and offline printers. PrintersList keeps per-section counts from which every
 * index range is computed. Changes arrive from callers adding or removing printers, from
 * setRemotePrinters reconciling against the reflector, and from LAN discovery callbacks; most of
 * these paths edit the list while holding its monitor and then notify the listeners. Choosing a
 * default drops the cached PrinterClient, so the next getPrinterClient builds one for the new
 * printer.
 */
package com.quadanor.api.printing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.ThingiverseClient;
import com.quadanor.api.printing.model.LANPrintersManager;
import com.quadanor.api.printing.model.Printer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements the LAN listener so discovery can hand printers over; only the Printer overload acts.
 */
public class PrinterManager implements LANPrintersManager.PrintersListChangeListener{
    private static final String TAG = "PrinterManager";
    /**
     * The canonical class name serves as the preferences file name, so moving or renaming the
     * class starts from an empty store.
     */
    private static final String PREFS_NAME = PrinterManager.class.getCanonicalName();
    private static final String PREFS_PRINTERS_KEY = "PREFS_PRINTERS_KEY";
    private static final String PREFS_DEFAULT_PRINTER_KEY = "DEFAULT_PRINTER_KEY";
    /**
     * Single shared instance; it stays null until the three-argument getInstance first runs.
     */
    private static PrinterManager mInstance = null;

    private final Context context;
    /**
     * Used as the lock for list edits; reset and restoreState replace the object itself.
     */
    private PrintersList printers;
    private String username;
    private String thingiverseToken;
    /**
     * Built lazily for the current default by getPrinterClient and discarded whenever the default
     * changes.
     */
    private PrinterClient printerClient;
    private Printer defaultPrinter;
    private PrinterManagerListener printerManagerListener;
    private PrinterManagerUpdateListener printerManagerUpdateListener;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean cameraRunning;
    private EncryptedPrinterClient encryptedPrinterClient;
    /**
     * Chooses which client getActivePrinterClient returns.
     */
    private boolean isUsingEncryptedClient;
    private PrinterDiscoverer printerDiscoverer;
    private static final long REFLECTOR_DELETE_WINDOW_IN_MS = 120000;
    private static final String PRINTER_CALL_URL = "https://reflector.example/call";
    public interface PrinterManagerListener {
        void onDefaultPrinterChanged();
    }

    public interface PrinterManagerUpdateListener {
        void onListUpdated();
    }

    /**
     * Discovery starts before state is restored. restoreState may call setDefaultPrinter, and at
     * that point no listener can be registered yet, so none is notified.
     */
    private PrinterManager(Context context, String username, String thingiverseToken) {
        this.context = context;
        this.username = username;
        this.thingiverseToken = thingiverseToken;

        printerDiscoverer = new PrinterDiscoverer();
        printerDiscoverer.start();

        restoreState();
    }

    /**
     * Only the first call builds the instance and fixes its Context. Later calls just replace the
     * credentials, so their context argument is ignored.
     */
    public static PrinterManager getInstance(Context context, String username, String thingiverseToken) {
        if (mInstance == null) {
            mInstance = new PrinterManager(context, username, thingiverseToken);
        } else {
            mInstance.updateCredentials(username, thingiverseToken);
        }
        return mInstance;
    }

    /**
     * Returns null until the three-argument overload has run once.
     */
    public static PrinterManager getInstance() {
        return mInstance;
    }

    // utility function to return the SSID of the currently connected wifi network
    public static String getCurrentWifiSSID(Context c) {
        String result = null;
        if (c != null) {
            WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    String ssid = wifiInfo.getSSID();
                    if (ssid != null) {
                        // Android reports the SSID wrapped in double quotes when it decodes as
                        // UTF-8, so "MyNet" with quotes becomes MyNet. A missing context, manager,
                        // info or SSID leaves the result null.
                        result = ssid.replace("\"", "");
                    }
                }
            }
        }
        return result;
    }

    Context getContext() {
        return context;
    }

    public boolean getCameraRunning() {
        return cameraRunning;
    }

    public void setCameraRunning(boolean cameraRunning) {
        this.cameraRunning = cameraRunning;
    }

    public String getThingiverseToken() {
        return thingiverseToken;
    }

    /**
     * Both arguments must be non-null because equals is called on them. Only the fields change;
     * getPrinterClient reads them only when it builds a new client.
     */
    private void updateCredentials(String username, String thingiverseToken) {
        Log.d(TAG, "updateCredentials: " + username);
        if (!username.equals(this.username) || !thingiverseToken.equals(this.thingiverseToken)) {
            this.username = username;
            this.thingiverseToken = thingiverseToken;
        }
    }

    /**
     * setDefaultPrinter(null) runs while the old list still exists, so the cached client is
     * stopped and listeners are told. saveState skips a null default, so the stored default serial
     * is not overwritten, but no printer in the new empty list can match it on the next restore.
     */
    public void reset() {
        setDefaultPrinter(null);
        this.printers = new PrintersList();
        saveState();
    }

    /**
     * Returns null when there is no default. The cached client is reused until setDefaultPrinter
     * clears it, so it always targets the printer it was built for.
     */
    public PrinterClient getPrinterClient() {
        if (defaultPrinter == null) {
            return null;
        }
        if (printerClient == null) {
            PrinterAuthenticator printerAuthenticator = new PrinterAuthenticator(
                    context, defaultPrinter, username, thingiverseToken);
            printerClient = new PrinterClient(context, this, defaultPrinter, printerAuthenticator);
        }
        return printerClient;
    }

    public void setEncryptedPrinterClient(EncryptedPrinterClient encryptedPrinterClient) {
        this.encryptedPrinterClient = encryptedPrinterClient;
    }

    public EncryptedPrinterClient getEncryptedPrinterClient() {
        return encryptedPrinterClient;
    }

    public void setIsUsingEncryptedClient(boolean isUsingEncryptedClient) {
        this.isUsingEncryptedClient = isUsingEncryptedClient;
    }

    /**
     * Returns the encrypted client only when the flag is set; that client may be null if
     * setEncryptedPrinterClient was never called.
     */
    public PrinterClientInterface getActivePrinterClient() {
        return isUsingEncryptedClient ? getEncryptedPrinterClient() : getPrinterClient();
    }

    /**
     * Looks up the stored instance through Printer.matches and falls back to the argument itself,
     * so any non-null argument gives a non-null result.
     */
    public Printer getMatchingPrinter(Printer other) {
        synchronized (this.printers) {
            Printer result = this.printers.getMatching(other);
            if (result == null) {
                result = other;
            }
            return result;
        }
    }

    /**
     * Because getMatchingPrinter falls back to its argument, an unknown printer object is still
     * updated, but it is not in the list, so saveState writes nothing about it.
     */
    public void updatePrinter(Printer other) {
        Printer printer = getMatchingPrinter(other);
        if ( printer != null ) {
            printer.setLocalWifiSSID(getCurrentWifiSSID(this.context));
            printer.setIpAddress(other.getIpAddress());
            saveState(); // updates printer info
        }
    }

    /**
     * Moves the printer to index 0, stamps it as last connected, stops and drops the cached
     * client, saves, and notifies both listeners. A null printer clears the default the same way.
     * Always returns true.
     */
    public boolean setDefaultPrinter(Printer printer) {
        Log.i(TAG, "setDefaultPrinter: " + printer);

        // The list is reordered and the update listener called before the field changes, so that
        // listener still sees the previous defaultPrinter.
        printers.setDefaultPrinter(printer);
        if (printerManagerUpdateListener != null) {
            printerManagerUpdateListener.onListUpdated();
        }

        if (printer == null) {
            this.defaultPrinter = null;
            if (printerClient != null) {
                printerClient.stop();
            }
            printerClient = null;
            saveState();
            if (getPrinterManagerListener() != null) {
                printerManagerListener.onDefaultPrinterChanged();
            }
            return true;
        } else {
            this.defaultPrinter = printer;
            this.defaultPrinter.setLastConnectedTo(new Date());
            if (printerClient != null) {
                printerClient.stop();
            }
            printerClient = null;
            saveState();
            if (getPrinterManagerListener() != null) {
                printerManagerListener.onDefaultPrinterChanged();
            }
            return true;
        }
    }

    /**
     * Scans the singleton's list rather than this instance's and compares by serial; serial must
     * be non-null.
     */
    public boolean isSerialAuthorized(String serial) {
        ArrayList<Printer> printers = PrinterManager.getInstance().getPrinters();
        for (int i=0; i<printers.size(); i++) {
            if (serial.equals(printers.get(i).getSerialNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the current default leaves the local list at once. Any other printer stays until the
     * reflector confirms deauthorization, and then removeFromDeviceReg removes it. This saveState
     * runs before that asynchronous reply.
     */
    public void removePrinter(Printer printerToRemove, ThingiverseClient client) {
        synchronized (printers) {
            if (printerToRemove.matches(getDefaultPrinter())) {
                printers.remove(printerToRemove);
                setDefaultPrinter(null);
            }
        }
        removeFromReflector(printerToRemove, client);
        saveState();
    }

    /**
     * Unauthorized printers are refused with false. True is returned even when PrintersList.add
     * skips the printer, either because its serial is the default's or because it is already in
     * its section.
     */
    public boolean addPrinter(Printer printer) {
        if (printer.isAuthorized()) {
            synchronized (printers) {
                printers.add(printer);
                if (printerManagerUpdateListener != null) {
                    printerManagerUpdateListener.onListUpdated();
                }
            }
            saveState();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares by serial, so a different object for the same printer counts as present.
     */
    public synchronized boolean hasPrinter(Printer printer) {
        synchronized (printers) {
            return printers.hasPrinter(printer.getSerialNumber());
        }
    }

    /**
     * A missing or empty JSON value leaves printers null, and the else branch turns that into an
     * empty list. A stored default serial is used only if a restored printer carries it;
     * setDefaultPrinter then saves the state again.
     */
    private void restoreState() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String value = settings.getString(PREFS_PRINTERS_KEY, "");
        if (value != null && value.length() > 0) {
            printers = new Gson().fromJson(value, PrintersList.class);
            Log.d(TAG, "PRINTERS READ>\n" + printers);
        }

        if (printers != null) {
            synchronized(printers) {
                String serial = settings.getString(PREFS_DEFAULT_PRINTER_KEY, null);
                Printer printer = null;
                if (serial != null) {
                    printer = printers.getMatching(serial);
                    if (printer != null) {
                        setDefaultPrinter(printer);
                    }
                }
                Log.d(TAG, "LOADED PRINTERS>" + printers);
            }
        } else {
            printers = new PrintersList();
        }
    }

    /**
     * Serializes the whole list under its lock. The default serial is written only when a default
     * exists, and apply() writes asynchronously.
     */
    public void saveState() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();

        synchronized (printers) {
            editor.putString(PREFS_PRINTERS_KEY, gson.toJson(printers));
        }

        if (defaultPrinter != null) {
            editor.putString(PREFS_DEFAULT_PRINTER_KEY, defaultPrinter.getSerialNumber());
        }

        editor.apply();
    }

    // Removes the printer from the reflector; on success records the deletion time in
    // "PREF_KEY_DELETED_PRINTERS" and then removes it from the device registration.
    private void removeFromReflector(final Printer printer, final ThingiverseClient client) {
        client.deauthorizePrinter(printer.getSerialNumber(), new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // On failure only the stack trace is printed, and the printer stays in the local
                // list.
                if (e != null) {
                    e.printStackTrace();
                } else {
                    context.getSharedPreferences("PREF_KEY_DELETED_PRINTERS", Context.MODE_PRIVATE)
                            .edit()
                            .putLong(printer.getSerialNumber(), System.currentTimeMillis())
                            .apply();
                    removeFromDeviceReg(printer, client);
                }
            }
        });
    }

    // Broadcasts that the device is to be registered with the user: its serial, name and type.
    public void addToDeviceReg(Printer printer) {
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        Intent intent = new Intent("com.quadanor.api.usermanager.BROADCAST_DEVICE_REGISTER");
        intent.putExtra("serial_number", printer.getSerialNumber());
        intent.putExtra("printer_name", printer.getMachineName());
        intent.putExtra("printer_type", printer.getDevRegType());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Removes the printer from the local list and broadcasts that the device was unregistered.
    private void removeFromDeviceReg(Printer printerToRemove, ThingiverseClient thingiverseClient) {
        // After the removal, the first list element becomes the default. If the default survived,
        // element 0 is that printer, so it is re-selected; this still stops the cached client,
        // saves and notifies. If the default was removed, the first printer of the next non-empty
        // section takes over. With nothing left, no default is chosen here.
        synchronized (printers) {
            printers.remove(printerToRemove);
            if (printers != null && printers.size() != 0) {
                setDefaultPrinter(printers.getAllPrinters().get(0));
            }
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent("com.quadanor.api.usermanager.BROADCAST_DEVICE_UNREGISTER");
        Bundle b = new Bundle();
        b.putString("serial_number", printerToRemove.getSerialNumber());
        intent.putExtras(b);
        localBroadcastManager.sendBroadcast(intent);
    }

    // args is a mapping of reflector serials to reflector printers
    public void setRemotePrinters(HashMap<String, Printer> args) {
        // Example: local A and B, args A and C. A takes the reflector flag from args and leaves
        // the map, B is marked for removal, C is added, B is removed, and the listener fires once.
        // Nothing here saves state. The default at index 0 is checked too; if its serial is
        // absent, remove() takes it off index 0 and clears the list's default flag.
        synchronized (this.printers) {
            ArrayList<Printer> remove = new ArrayList<>();
            // This is the live backing list, so removals are collected in remove and applied after
            // the loop; removing inside the for-each would throw ConcurrentModificationException.
            ArrayList<Printer> printers = this.printers.getAllPrinters();
            boolean hasChanged = false;

            // go through existing printers, making sure they exist in the input reflector list
            if (printers != null) {
                for(Printer printer : printers) {
                    // Matched entries are removed from args itself, so after the loop args holds
                    // only serials unknown locally, and the caller's map is changed.
                    Iterator<Map.Entry<String, Printer>> it = args.entrySet().iterator();
                    boolean hasPrinter = false;
                    while (it.hasNext()) {
                        Map.Entry<String,Printer> pair = it.next();
                        String key = pair.getKey();
                        Printer reflectorPrinter = pair.getValue();
                        if (key.equals(printer.getSerialNumber())) {
                            // Only the reflector flag is copied; the printer keeps its current
                            // section.
                            printer.setIsOnReflector(reflectorPrinter.isOnReflector());
                            it.remove();
                            hasPrinter = true;
                            break;
                        }
                    }
                    if (!hasPrinter) {
                        remove.add(printer);
                    }
                }
            }

            if (!args.isEmpty()) {
                for(Map.Entry<String, Printer> entry : args.entrySet()) {
                    // Each leftover entry is a new printer, and add files it by its LAN and
                    // reflector flags.
                    Printer printer = entry.getValue();
                    this.printers.add(printer);
                    hasChanged = true;
                }
            }

            if (!remove.isEmpty()) {
                for (Printer printer : remove) {
                    this.printers.remove(printer);
                    hasChanged = true;
                }
            }
            if (hasChanged && printerManagerUpdateListener != null) {
                printerManagerUpdateListener.onListUpdated();
            }
        }
    }

    /**
     * Returns the backing list itself rather than a copy, so callers see later edits, and changes
     * made through it bypass the section counts. The lock covers only the return.
     */
    public ArrayList<Printer> getPrinters() {
        synchronized (this.printers) {
            return this.printers.getAllPrinters();
        }

    }

    public Printer getDefaultPrinter() {
        return this.defaultPrinter;
    }

    public PrinterManagerListener getPrinterManagerListener() {
        return printerManagerListener;
    }

    public void setPrinterManagerListener(PrinterManagerListener printerManagerListener) {
        this.printerManagerListener = printerManagerListener;
    }

    public void setPrinterManagerUpdateListener(PrinterManagerUpdateListener listener) {
        this.printerManagerUpdateListener = listener;
    }

    // Called for a LAN printer; a known printer that is not yet in the LAN section
    // is moved there and keeps its reflector state.
    @Override
    public void onPrintersListChanged(Printer lanPrinter) {
        // Printers not already known are ignored. A known printer outside the LAN section is
        // replaced by the new LAN object. This includes the default at index 0, which lies outside
        // every section range. Polling stops on the old object, its reflector flag and status are
        // copied over, and polling restarts on the new object with the current token.
        if (lanPrinter != null) {
            synchronized (printers) {
                Printer matchingPrinter = printers.getMatching(lanPrinter.getSerialNumber());
                if (matchingPrinter != null) {
                    Log.d(TAG, "Printer match found: " + matchingPrinter);
                    // The flag is set on the stored object even when it is already a LAN entry and
                    // nothing else changes.
                    matchingPrinter.setIsOnLAN(true);
                    if (!printers.isLANPrinter(lanPrinter.getSerialNumber())) {
                        matchingPrinter.stopReflectorPoll();
                        printers.remove(matchingPrinter);
                        lanPrinter.setIsOnReflector(matchingPrinter.isOnReflector());
                        lanPrinter.setReflectorStatus(matchingPrinter.getReflectorStatus());
                        lanPrinter.setIsOnLAN(true);
                        lanPrinter.pollReflector(context, thingiverseToken);
                        printers.addToLanList(lanPrinter);
                        if (printerManagerUpdateListener != null) {
                            printerManagerUpdateListener.onListUpdated();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPrintersListChanged(String serial) {
        //Do nothing, only LAN printer logic has been implemented in PrinterManager
    }

    /**
     * Lays out all printers as [default?][LAN][reflector][offline] in one ArrayList. With a
     * default, 2 LAN, 1 reflector and 3 offline printers, the ranges are 0, 1–2, 3 and 4–6. Every
     * insert or removal must adjust the matching count, or later ranges shift onto the wrong
     * elements.
     */
    private class PrintersList {
        /**
         * Section ids passed to printerExistsFor and removePrinterFrom.
         */
        private static final int LAN_PRINTERS = 0;
        private static final int REFLECTOR_PRINTERS = 1;
        private static final int OFFLINE_PRINTERS = 2;

        /**
         * True when index 0 holds the default, which shifts every section range up by one.
         */
        private boolean hasDefaultPrinter;
        private final ArrayList<Printer> allPrinters;
        private int totalLanPrinters;
        private int totalReflectorPrinters;
        private int totalOfflinePrinters;

        public PrintersList() {
            totalLanPrinters = 0;
            totalReflectorPrinters = 0;
            totalOfflinePrinters = 0;
            hasDefaultPrinter = false;
            allPrinters = new ArrayList<>();
        }

        /**
         * Inserts at the end of the LAN section, then drops any older copy from the reflector and
         * offline sections. The count is raised before those removals so their ranges already
         * account for the new element. Does nothing if the serial is already a LAN entry.
         */
        private void addToLanList(Printer printer) {
            String serialNumber = printer.getSerialNumber();
            if (!isLANPrinter(serialNumber)) {
                // Example: no default and 2 LAN printers give a final index of 1, so the new
                // printer goes to index 2, ahead of the first reflector entry.
                int addTo = getLanPrintersFinalIndex() + 1;
                if (addTo >= allPrinters.size()) {
                    allPrinters.add(printer);
                } else {
                    //add before reflector printers list.
                    allPrinters.add(addTo, printer);
                }

                totalLanPrinters++;
                removeFromReflectorList(serialNumber);
                removeFromOfflineList(serialNumber);
            }
        }

        /**
         * Same pattern as addToLanList, inserting after the last reflector entry and before any
         * offline ones.
         */
        private void addToReflectorList(Printer printer) {
            String serialNumber = printer.getSerialNumber();
            if (!isReflectorPrinter(serialNumber)) {
                int addTo = getReflectorPrintersFinalIndex() + 1;
                if (addTo >= allPrinters.size()) {
                    allPrinters.add(printer);
                } else {
                    allPrinters.add(addTo, printer);
                }
                totalReflectorPrinters++;
                removeFromLANList(serialNumber);
                removeFromOfflineList(serialNumber);
            }
        }

        /**
         * Same pattern again; the offline section is last, so this normally appends.
         */
        private void addToOfflineList(Printer printer) {
            String serialNumber = printer.getSerialNumber();
            if (!isOfflinePrinter(serialNumber)) {
                int addTo = getOfflinePrintersFinalIndex() + 1;
                if (addTo >= allPrinters.size()) {
                    allPrinters.add(printer);
                } else {
                    allPrinters.add(addTo, printer);
                }
                totalOfflinePrinters++;
                removeFromLANList(serialNumber);
                removeFromReflectorList(serialNumber);
            }
        }

        /* First check if printer is online and add */
        public void add(Printer printer) {
            // A printer with the default's serial is ignored, so the default never appears twice.
            // Otherwise the section is chosen by LAN first, then reflector, else offline.
            if (getDefaultPrinterSerial() != null && 
                getDefaultPrinterSerial().equals(printer.getSerialNumber())) {
                return;
            }

            if (printer.isOnLAN()) {
                addToLanList(printer);
            } else if (printer.isOnReflector()) {
                addToReflectorList(printer);
            } else {
                addToOfflineList(printer);
            }
        }

        /**
         * The default is matched only by serial at index 0. Any other serial is searched in all
         * three sections, and a serial found nowhere leaves the list unchanged.
         */
        public synchronized void remove(Printer printer) {
            String serialNumber = printer.getSerialNumber();
            if (hasDefaultPrinter && serialNumber.equals(allPrinters.get(0).getSerialNumber())) {
                hasDefaultPrinter = false;
                allPrinters.remove(0);
            } else {
                removeFromLANList(serialNumber);
                removeFromReflectorList(serialNumber);
                removeFromOfflineList(serialNumber);
            }
        }

        public ArrayList<Printer> getAllPrinters() {
            return allPrinters;
        }

        /**
         * Null when there is no default.
         */
        private String getDefaultPrinterSerial() {
            return !hasDefaultPrinter ? null : allPrinters.get(0).getSerialNumber();
        }

        private boolean isLANPrinter(String serial) {
            return printerExistsFor(serial, LAN_PRINTERS);
        }

        private boolean isReflectorPrinter(String serial) {
            return printerExistsFor(serial, REFLECTOR_PRINTERS);
        }

        private boolean isOfflinePrinter(String serial) {
            return printerExistsFor(serial, OFFLINE_PRINTERS);
        }

        /**
         * Scans only the given section's index range. With a count of zero the last index is below
         * the first, so the loop never runs and the result is false.
         */
        private boolean printerExistsFor(String serial, int type) {
            boolean isPrinter = false;
            int lastIndex = -1, initIndex = 0;

            if (type == LAN_PRINTERS) {
                initIndex = getLanPrintersInitIndex();
                lastIndex = getLanPrintersFinalIndex();
            } else if (type == REFLECTOR_PRINTERS) {
                initIndex = getReflectorPrintersInitIndex();
                lastIndex = getReflectorPrintersFinalIndex();
            } else if (type == OFFLINE_PRINTERS) {
                initIndex = getOfflinePrintersInitIndex();
                lastIndex = getOfflinePrintersFinalIndex();
            }
            for (int i = initIndex; i <= lastIndex; i++) {
                if (allPrinters.get(i).getSerialNumber().equals(serial)) {
                    isPrinter = true;
                    break;
                }
            }
            return isPrinter;
        }

        private void removeFromLANList(String serial) {
            removePrinterFrom(serial, LAN_PRINTERS);
        }

        private void removeFromReflectorList(String serial) {
            removePrinterFrom(serial, REFLECTOR_PRINTERS);
        }

        private void removeFromOfflineList(String serial) {
            removePrinterFrom(serial, OFFLINE_PRINTERS);
        }

        // expects the default printer to have been handled already
        private void removePrinterFrom(String serial, int type) {
            int pos = -1, initIndex = 0, lastIndex = 0;
            if (type == LAN_PRINTERS) {
                initIndex = getLanPrintersInitIndex();
                lastIndex = getLanPrintersFinalIndex();
            } else if (type == REFLECTOR_PRINTERS) {
                initIndex = getReflectorPrintersInitIndex();
                lastIndex = getReflectorPrintersFinalIndex();
            } else if (type == OFFLINE_PRINTERS) {
                initIndex = getOfflinePrintersInitIndex();
                lastIndex = getOfflinePrintersFinalIndex();
            }

            // Only the first match in the range is removed, and only that section's count is
            // lowered.
            for (int i = initIndex; i <= lastIndex; i++) {
                if (allPrinters.get(i).getSerialNumber().equals(serial)) {
                    pos = i;
                    break;
                }
            }
            if (pos >= 0) {
                allPrinters.remove(pos);
                if (type == LAN_PRINTERS) {
                    totalLanPrinters--;
                }
                if (type == REFLECTOR_PRINTERS) {
                    totalReflectorPrinters--;
                }
                if (type == OFFLINE_PRINTERS) {
                    totalOfflinePrinters--;
                }
            }
        }

        /**
         * A null printer only clears the flag; the element at index 0 is left where it is.
         */
        public void setDefaultPrinter(Printer printer) {
            int pos = 0;
            if (printer == null) {
                hasDefaultPrinter = false;
                return;
            }
            //treat printer's other than default as the types discoverer knows them to be.
            if (hasDefaultPrinter && !getDefaultPrinterSerial().equals(printer.getSerialNumber())) {
                hasDefaultPrinter = false;
                add(allPrinters.remove(0));
            }
            if (allPrinters.size() < 1) {
                allPrinters.add(printer);
                hasDefaultPrinter = true;
                return;
            }

            // pos ends at the matching index, or at size() when there is no match
            for (Printer p: allPrinters) {
                if (p.getSerialNumber().equals(printer.getSerialNumber())) {
                    break;
                }
                pos++;
            }
            // If the printer is not in the list, it is inserted at the front. If it is found, its
            // section loses one from its count before removal, and it is reinserted at the front.
            // Example: re-selecting the current default finds pos 0, which lies in no section
            // range, so no count changes and the stored object is simply replaced.
            if (pos >= allPrinters.size()) {
                allPrinters.add(getDefaultInsertPos(), printer);
                hasDefaultPrinter = true;
            } else {
                if (pos >= getLanPrintersInitIndex() && pos <= getLanPrintersFinalIndex()) {
                    totalLanPrinters--;
                } else if (pos >= getReflectorPrintersInitIndex() &&
                           pos <= getReflectorPrintersFinalIndex()) {
                    totalReflectorPrinters--;
                } else if (pos >= getOfflinePrintersInitIndex() &&
                           pos <= getOfflinePrintersFinalIndex()) {
                    totalOfflinePrinters--;
                }

                allPrinters.remove(pos);

                allPrinters.add(getDefaultInsertPos(), printer);
                hasDefaultPrinter = true;
            }
        }

        /**
         * Matching follows Printer.matches; the String overload below compares serials only.
         */
        public Printer getMatching(Printer other) {
            for (Printer printer : allPrinters) {
                if (printer.matches(other)) {
                    return printer;
                }
            }
            return null;
        }

        public Printer getMatching(String serialNumber) {
            for (Printer printer : allPrinters) {
                if (printer.getSerialNumber().equals(serialNumber)) {
                    return printer;
                }
            }
            return null;
        }

        public boolean hasPrinter(String serialNumber) {
            for (Printer printer: allPrinters) {
                if (printer.getSerialNumber().equals(serialNumber)) {
                    return true;
                }
            }
            return false;
        }

        public int size() {
            return allPrinters.size();
        }

        /**
         * For an empty section the final index is one below its first index; for example, no
         * default and no LAN printers give -1.
         */
        private int getLanPrintersFinalIndex() {
            return (hasDefaultPrinter ? 1 : 0) + totalLanPrinters - 1;
        }

        private int getReflectorPrintersFinalIndex() {
            return (hasDefaultPrinter ? 1 : 0) + totalLanPrinters + totalReflectorPrinters - 1;
        }

        private int getOfflinePrintersFinalIndex() {
            return (hasDefaultPrinter ? 1 : 0) + totalLanPrinters + totalReflectorPrinters + totalOfflinePrinters - 1;
        }

        private int getLanPrintersInitIndex() {
            return hasDefaultPrinter ? 1 : 0;
        }

        private int getReflectorPrintersInitIndex() {
            return (hasDefaultPrinter ? 1 : 0) + totalLanPrinters;
        }

        private int getOfflinePrintersInitIndex() {
            return (hasDefaultPrinter ? 1 : 0) + totalLanPrinters + totalReflectorPrinters;
        }

        //default printer always goes first
        private int getDefaultInsertPos() {
            return 0;
        }
    }
}
