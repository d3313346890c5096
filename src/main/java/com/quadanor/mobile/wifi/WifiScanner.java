/*
 * Runs one Wi-Fi scan at a time and hands the results to a ScanListener. startScan registers a
 * receiver for the scan-results broadcast before asking WifiManager to scan. When results arrive,
 * the receiver unregisters itself and delivers them. stopScan unregisters only while a scan is
 * pending. setListener must come before startScan or stopScan, as both call the listener directly.
 */
package com.quadanor.mobile.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiScanner {
    public static final String TAG = WifiScanner.class.getSimpleName();
    private final Context context;
    private ScanListener listener;
    /**
     * True from register until unregister, so stopScan never unregisters the receiver twice.
     */
    private boolean scanning;
    private final BroadcastReceiver scanReceiver;
    private final WifiManager wifiManager;
    
    public WifiScanner(Context context)
    {
        this.scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Unregistering first ends the scan before the listener runs, so the listener may
                // start another one.
                WifiScanner.this.unregister(this);
                WifiScanner.this.listener.onResultsAvailable(WifiScanner.this.wifiManager.getScanResults());
            }
        };
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
    
    private void register(BroadcastReceiver receiver, IntentFilter filter)
    {
        this.context.registerReceiver(receiver, filter);
        this.scanning = true;
    }
    
    private void unregister(BroadcastReceiver receiver)
    {
        this.context.unregisterReceiver(receiver);
        this.scanning = false;
    }
    
    public void setListener(ScanListener listener)
    {
        this.listener = listener;
    }
    
    public void startScan()
    {
        // Registered before the scan starts so that fast results are not missed.
        this.register(this.scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        this.wifiManager.startScan();
        this.listener.onScanStarted();
    }
    
    public void stopScan()
    {
        if (this.scanning) {
            this.unregister(this.scanReceiver);
        }
        this.listener.onScanStopped();
    }
    
    public interface ScanListener {
        void onScanStarted();

        void onResultsAvailable(List<ScanResult> results);

        void onScanStopped();
    }
}
