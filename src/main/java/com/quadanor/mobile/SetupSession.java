package com.quadanor.mobile;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;

import java.util.List;
import java.util.Locale;

/**
 * The printer setup wizard's session, shared by its screens. It holds the printer selected for
 * setup; none (null) means the wizard starts with no printer chosen. It also keeps what the wizard
 * learns on the way (the model, the home and printer Wi-Fi, the printer and its name) and how far
 * it has got.
 */
public class SetupSession {
    private static SetupSession instance;

    /** A printer's own hotspot is named "QuadaNor-" and then the printer's serial or name. */
    private static final String HOTSPOT_PREFIX = "quadanor-";

    public enum State {
        SELECTING_PRINTER_TYPE,
        CONNECTING_TO_HOTSPOT,
        AUTHENTICATED_WITH_PRINTER,
        CONFIGURING_NETWORK,
        PREPARING_PRINTER,
        COMPLETE,
    }

    private String selectedPrinter;
    private State state = State.SELECTING_PRINTER_TYPE;
    private Printer.PrinterType printerType;
    private String homeSsid;
    private String printerSsid;
    private Printer printer;
    private String printerName;
    private WifiManager wifiManager;

    public static synchronized SetupSession getInstance() {
        if (instance == null) {
            instance = new SetupSession();
        }
        return instance;
    }

    /** Starts the wizard over with the given printer chosen (none for null). */
    public void selectPrinter(String printer) {
        selectedPrinter = printer;
        state = State.SELECTING_PRINTER_TYPE;
        printerType = null;
        homeSsid = null;
        printerSsid = null;
        this.printer = null;
        printerName = null;
    }

    public static boolean isPrinterHotspot(String ssid) {
        return ssid != null && ssid.toLowerCase(Locale.US).startsWith(HOTSPOT_PREFIX);
    }

    public State getState() {
        return state;
    }

    /** True while the phone has left its home Wi-Fi for the printer's hotspot. */
    public boolean isInProgress() {
        return printerSsid != null;
    }

    public String getHomeSsid() {
        return homeSsid;
    }

    public void setHomeSsid(String homeSsid) {
        this.homeSsid = homeSsid;
    }

    public void setPrinterSsid(String printerSsid) {
        this.printerSsid = printerSsid;
        state = State.CONNECTING_TO_HOTSPOT;
    }

    public Printer getPrinter() {
        return printer;
    }

    public void setPrinter(Printer printer) {
        this.printer = printer;
        state = State.AUTHENTICATED_WITH_PRINTER;
    }

    public Printer.PrinterType getPrinterType() {
        return printerType;
    }

    public void setPrinterType(Printer.PrinterType printerType, Context context) {
        this.printerType = printerType;
    }

    public String getPrinterName() {
        return printerName;
    }

    /** WifiConnectFragment gives the printer its name when the printer asks for it. */
    public void setPrinterName(String printerName) {
        this.printerName = printerName;
        if (printer != null) {
            printer.setMachineName(printerName);
        }
        state = State.CONFIGURING_NETWORK;
    }

    public void beginPrinterSetup() {
        state = State.PREPARING_PRINTER;
    }

    public int getPrinterImageResource() {
        return getPrinterImageRes();
    }

    public int getPrinterImageRes() {
        if (printerType == Printer.PrinterType.kReplicatorMini2) {
            return R.drawable.printer_mini_plus;
        } else if (printerType == Printer.PrinterType.kReplicatorZ18) {
            return R.drawable.printer_z18;
        } else if (printerType == Printer.PrinterType.kReplicatorPlus) {
            return R.drawable.printer_rep5_plus;
        }
        return R.drawable.printer_rep5;
    }

    public int getConnectedImageRes() {
        if (printerType == Printer.PrinterType.kReplicatorMini2) {
            return R.drawable.ic_auth_large_mini;
        } else if (printerType == Printer.PrinterType.kReplicatorZ18) {
            return R.drawable.ic_auth_large_z18;
        }
        return R.drawable.ic_auth_large_rep5;
    }

    /** The printer images are 160 dp high, the Mini's 120 dp. */
    private int getImageHeightDp() {
        return printerType == Printer.PrinterType.kReplicatorMini2 ? 120 : 160;
    }

    public int getHalfImageHeight(float density) {
        return Math.round(getImageHeightDp() / 2 * density);
    }

    /** The waves and dots end at the printer's side, which is narrower on the Mini. */
    public int getAnimationPadding(float density) {
        return Math.round((printerType == Printer.PrinterType.kReplicatorMini2 ? 96 : 128) * density);
    }

    /** The unboxing video of the model (res/raw); the Z18 has none. */
    public String getVideoName() {
        return printerType == Printer.PrinterType.kReplicatorMini2 ? "unboxing_mini_plus" : "unboxing_replicator_plus";
    }

    public String getLoadFilamentVideoName() {
        return "load_filament_" + getModelName();
    }

    public String getAttachExtruderVideoName() {
        return "attach_extruder_" + getModelName();
    }

    private String getModelName() {
        if (printerType == Printer.PrinterType.kReplicatorMini2) {
            return "mini_plus";
        } else if (printerType == Printer.PrinterType.kReplicatorZ18) {
            return "z18";
        }
        return "replicator_plus";
    }

    /**
     * Puts the phone back on its home Wi-Fi and ends the session; the wizard then starts over at
     * the choice of the printer.
     */
    public void restoreWifi(WifiManager wifiManager) {
        reconnectHome(wifiManager);
        selectPrinter(null);
    }

    /**
     * Setup is complete: the phone goes back to its home Wi-Fi, where the printer now is too, and
     * the new printer is saved as the default printer, which the status screen opens next, and
     * registered with device registration. The manager is an application one, so the session does
     * not hold the activity.
     */
    public void completeSetup(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
        reconnectHome(wifiManager);
        if (printer != null) {
            PrinterRegistry.saveAuthorizedPrinter(printer);
            PrinterManager.getInstance().setDefaultPrinter(printer);
        }
        state = State.COMPLETE;
    }

    /**
     * Joining the hotspot disabled every other network: they are enabled again, the hotspot is
     * forgotten and the phone attaches to the home network.
     */
    private void reconnectHome(WifiManager wifiManager) {
        if (printerSsid == null) {
            return;
        }
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        int homeId = -1;
        if (networks != null) {
            for (WifiConfiguration network : networks) {
                if (("\"" + printerSsid + "\"").equals(network.SSID)) {
                    wifiManager.removeNetwork(network.networkId);
                } else {
                    wifiManager.enableNetwork(network.networkId, false);
                    if (network.SSID != null && network.SSID.equals(homeSsid)) {
                        homeId = network.networkId;
                    }
                }
            }
        }
        wifiManager.saveConfiguration();
        if (homeId != -1) {
            wifiManager.enableNetwork(homeId, true);
        }
        printerSsid = null;
    }
}
