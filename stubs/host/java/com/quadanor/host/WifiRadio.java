/*
 * The phone's Wi-Fi radio on Robolectric (host side, not product code). Robolectric's WifiManager
 * only records what the app asks for; this plays what a phone does with it, on the main looper
 * every 100 ms: a network enabled to connect to is joined when it is in range (the scan results),
 * a network the phone is on that gets disabled is left, and each change is announced with the
 * supplicant's state-change broadcast. On every network the phone is 127.0.0.1 (netmask
 * 255.255.255.255) and the DHCP gateway (the printer, on a printer's hotspot) is 127.0.0.1, so
 * nothing the app sends leaves loopback. Pending requests for a Wi-Fi network are granted once
 * the phone is on one.
 */
package com.quadanor.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public final class WifiRadio {
    /** 127.0.0.1 as DhcpInfo keeps addresses (least significant byte first). */
    private static final int LOOPBACK = 0x0100007f;

    private final Application app;
    private final WifiManager wifi;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<ConnectivityManager.NetworkCallback> granted = Collections.newSetFromMap(new IdentityHashMap<>());
    private Pair<Integer, Boolean> lastEnabled;
    private int current = -1;
    private boolean stopped;

    private WifiRadio(Application app) {
        this.app = app;
        this.wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The phone has Wi-Fi on and location on, has granted the app Wi-Fi and location access, and
     * is on its home network; the networks in range are home and the others named.
     */
    public static WifiRadio start(Application app, String home, String... inRange) {
        WifiRadio radio = new WifiRadio(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        List<ScanResult> results = new ArrayList<>();
        results.add(scanResult(home));
        for (String ssid : inRange) {
            results.add(scanResult(ssid));
        }
        shadowOf(radio.wifi).setScanResults(results);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + home + "\"";
        radio.wifi.enableNetwork(radio.wifi.addNetwork(config), true);
        radio.tick();
        return radio;
    }

    public void stop() {
        stopped = true;
    }

    /** The SSID the phone is on (quoted, as WifiInfo gives it), or null off Wi-Fi. */
    public String connectedTo() {
        return current < 0 ? null : wifi.getConnectionInfo().getSSID();
    }

    private static ScanResult scanResult(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:00:00:00:00:" + String.format("%02x", ssid.hashCode() & 0xff);
        result.capabilities = "[ESS]";
        result.level = -50;
        return result;
    }

    private void tick() {
        if (stopped) {
            return;
        }
        Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
        if (enabled != null && enabled != lastEnabled) {
            lastEnabled = enabled;
            WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(enabled.first);
            if (enabled.second && config != null && inRange(config.SSID) && enabled.first != current) {
                join(enabled.first, config.SSID);
            }
        }
        if (current >= 0 && !shadowOf(wifi).isNetworkEnabled(current)) {
            leave();
        }
        if (current >= 0) {
            grantNetworkRequests();
        }
        handler.postDelayed(this::tick, 100);
    }

    private boolean inRange(String quotedSsid) {
        for (ScanResult result : wifi.getScanResults()) {
            if (quotedSsid != null && quotedSsid.equals("\"" + result.SSID + "\"")) {
                return true;
            }
        }
        return false;
    }

    private void join(int networkId, String quotedSsid) {
        current = networkId;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(quotedSsid.substring(1, quotedSsid.length() - 1));
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = LOOPBACK;
        dhcp.gateway = LOOPBACK;
        dhcp.netmask = 0xffffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        announce();
    }

    private void leave() {
        current = -1;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(-1);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        announce();
    }

    private void announce() {
        app.sendBroadcast(new Intent("android.net.wifi.supplicant.STATE_CHANGE"));
    }

    /** Each request for a Wi-Fi network gets it once, on its own thread as on the system's. */
    private void grantNetworkRequests() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(1);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            if (granted.add(callback)) {
                new Thread(() -> callback.onAvailable(network), "wifi available").start();
            }
        }
    }
}
