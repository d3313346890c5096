package com.quadanor.mobile.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.List;

/**
 * Connects the device to one Wi-Fi network by SSID and reports back through a ConnectListener once
 * the device is on that network and it has a gateway address.
 */
public class WifiConnector {
    public static final String TAG = WifiConnector.class.getSimpleName();
    private final Context context;
    private final String ssid;
    private final WifiManager wifiManager;
    private ConnectListener listener;
    
    public WifiConnector(Context context, String ssid)
    {
        this.context = context;
        this.ssid = ssid;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
    
    // Looks up or adds an open network for the SSID and gives it a higher priority than every other configured network.
    private static int addOrUpdateNetwork(String ssid, WifiManager manager)
    {
        // Configured network SSIDs are stored wrapped in double quotes, so the raw SSID is quoted
        // before comparing or saving.
        String quotedSsid = "\"" + ssid + "\"";
        List<WifiConfiguration> configuredNetworks = manager.getConfiguredNetworks();
        int maxPriority = 0;
        WifiConfiguration existing = null;
        int index = 0;
        while (configuredNetworks != null && index < configuredNetworks.size()) {
            WifiConfiguration configuration = configuredNetworks.get(index);
            if (!quotedSsid.equals(configuration.SSID)) {
                // Only other networks count toward the maximum, so the target's own priority never
                // lifts the bar it must beat.
                if (configuration.priority > maxPriority) {
                    maxPriority = configuration.priority;
                }
            } else {
                existing = configuration;
            }
            index++;
        }
        int networkId;
        if (existing == null) {
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = quotedSsid;
            // Bit 0 of allowedKeyManagement selects no key management, so a newly added network is
            // open.
            configuration.allowedKeyManagement.set(0);
            // One above the highest other priority, e.g. others at 3 and 7 give 8, so this network
            // is preferred.
            configuration.priority = (maxPriority + 1);
            networkId = manager.addNetwork(configuration);
            manager.saveConfiguration();
        } else {
            // An existing entry is rewritten and saved only when it does not already outrank every
            // other network.
            if (existing.priority <= maxPriority) {
                existing.priority = (maxPriority + 1);
                manager.updateNetwork(existing);
                manager.saveConfiguration();
            }
            networkId = existing.networkId;
        }
        return networkId;
    }
    
    public void connect()
    {
        WifiInfo connectionInfo = this.wifiManager.getConnectionInfo();
        // If already on the SSID, no network changes are made and the listener is told at once;
        // getSSID reports the SSID wrapped in double quotes, so this.ssid is quoted to compare.
        if ((connectionInfo == null) || (!("\"" + this.ssid + "\"").equals(connectionInfo.getSSID()))) {
            int networkId = WifiConnector.addOrUpdateNetwork(this.ssid, this.wifiManager);
            // The receiver is registered before enableNetwork so the first supplicant state change
            // it triggers is not missed.
            this.context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Fires on the first state change of any kind and unregisters itself, so
                    // polling starts once and the receiver is not leaked.
                    WifiConnector.this.pollConnection(500);
                    WifiConnector.this.context.unregisterReceiver(this);
                }
            }, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
            // Passing true asks the system to disable the other networks so it attaches to this
            // one.
            this.wifiManager.enableNetwork(networkId, true);
        } else {
            this.notifyConnected();
        }
    }
    
    public void setListener(ConnectListener listener)
    {
        this.listener = listener;
    }
    
    // Polls until the device is on the SSID and DHCP has handed out a gateway address; the gateway
    // alone may still be the previous network's.
    private void pollConnection(final int delayMs)
    {
        // The Handler binds to the calling thread's looper, so this must run on a thread that has
        // one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if (WifiConnector.this.wifiManager.getDhcpInfo().gateway != 0
                        && ("\"" + WifiConnector.this.ssid + "\"").equals(WifiConnector.this.wifiManager.getConnectionInfo().getSSID())) {
                    WifiConnector.this.notifyConnected();
                } else {
                    WifiConnector.this.pollConnection(delayMs);
                }
            }
        }, delayMs);
    }
    
    private void notifyConnected()
    {
        ConnectListener listener = this.listener;
        if (listener != null) {
            listener.onConnected();
        }
    }
    
    public interface ConnectListener {
        void onConnected();
    }
}
