/*
 * Takes the device off a given Wi-Fi network and reports back through a DisconnectListener. If the
 * current SSID does not match, the listener is told at once. Otherwise a one-shot receiver is
 * registered and the current network is disabled. The next supplicant state change then notifies
 * the listener and unregisters the receiver.
 */
package com.quadanor.mobile.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiDisconnector {
    private final BroadcastReceiver stateReceiver;
    private final Context context;
    private final String ssid;
    private final WifiManager wifiManager;
    private DisconnectListener listener;
    
    public WifiDisconnector(Context context, String ssid)
    {
        // Fires on the first supplicant state broadcast after registration, whatever the new state
        // is, then removes itself.
        this.stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                WifiDisconnector.this.notifyDisconnected();
                WifiDisconnector.this.unregister();
            }
        };
        this.context = context;
        this.ssid = ssid;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
    
    public void disconnect()
    {
        WifiInfo connectionInfo = this.wifiManager.getConnectionInfo();
        String currentSsid = connectionInfo.getSSID();
        // A null SSID counts as not connected, so nothing is disabled.
        if ((currentSsid == null) || (!currentSsid.equals(this.ssid))) {
            this.notifyDisconnected();
        } else {
            // Registered before the network is disabled so the resulting state change is not
            // missed.
            this.context.registerReceiver(this.stateReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
            // Disables the network the device is on, using the id that the connection info
            // reports.
            this.wifiManager.disableNetwork(connectionInfo.getNetworkId());
        }
    }
    
    /**
     * Unregistering a receiver that is not registered throws, so call this only after disconnect took
     * the registering branch and before the receiver has fired.
     */
    public void unregister()
    {
        this.context.unregisterReceiver(this.stateReceiver);
    }
    
    private void notifyDisconnected()
    {
        // The listener is optional; with none set, the result is dropped.
        DisconnectListener listener = this.listener;
        if (listener != null) {
            listener.onDisconnected();
        }
    }
    
    public void setListener(DisconnectListener listener)
    {
        this.listener = listener;
    }
    
    public interface DisconnectListener {
        void onDisconnected();
    }
}
