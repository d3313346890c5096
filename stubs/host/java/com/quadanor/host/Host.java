/*
 * The host's side of a run on Robolectric (not product code): starts the stand-ins from stubs/ and
 * points the app's Ion instances at them, so that the hosts written in the code reach the cloud
 * stand-in on loopback and the printer's web server reaches the printer stand-in. It also plays the
 * phone's Wi-Fi: an address whose broadcast address is 127.0.0.1. Used by the start command (Start)
 * and by the tests.
 */
package com.quadanor.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;
import com.quadanor.api.printing.PrinterDiscoverer;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.LANPrintersManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.mobile.PrinterRegistry;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.printing.ConfirmConnectionActivity;
import com.quadanor.standin.CloudStandIn;
import com.quadanor.standin.PrinterStandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class Host {

    /** The Ion instance the printer authenticator makes for the printer's https:// web server. */
    public static final String PRINTER_AUTH_ION = "com.quadanor.mobile.PrinterAuthenticator";

    private static CloudStandIn cloud;
    private static PrinterStandIn printer;
    private static final Map<Ion, AsyncHttpRequestFactory> originals = new HashMap<>();

    private Host() {
    }

    /** Starts a fresh cloud stand-in from its seed and sends every named host of the default Ion instance to it. */
    public static synchronized CloudStandIn startCloud(Context context) throws Exception {
        if (cloud != null) {
            cloud.stop();
        }
        cloud = new CloudStandIn(new File("stubs/data/cloud.json"));
        cloud.start();
        if (printer != null) {
            printer.reflector = cloud;
        }
        route(Ion.getDefault(context));
        return cloud;
    }

    /**
     * Starts a fresh printer stand-in on 127.0.0.1 that reports its authorizations to the cloud
     * stand-in, and sends the printer's web server there: https://127.0.0.1/ of the printer
     * authenticator's Ion instance and http://127.0.0.1/ of the default one.
     */
    public static synchronized PrinterStandIn startPrinter(Context context, String serial, String name, String type,
                                                           String apiVersion) throws Exception {
        if (printer != null) {
            printer.stop();
        }
        printer = new PrinterStandIn(serial, name, type, apiVersion);
        printer.reflector = cloud;
        printer.start();
        route(Ion.getDefault(context));
        route(Ion.getInstance(context, PRINTER_AUTH_ION));
        return printer;
    }

    /** Sends the requests of an Ion instance through redirect, once per instance. */
    private static void route(Ion ion) {
        if (!originals.containsKey(ion)) {
            Ion.Config config = ion.configure();
            AsyncHttpRequestFactory original = config.getAsyncHttpRequestFactory();
            originals.put(ion, original);
            config.setAsyncHttpRequestFactory((uri, method, headers) -> original.createAsyncHttpRequest(redirect(uri), method, headers));
        }
    }

    /** The printer's web server (its address, default port) to the printer stand-in; named hosts to the cloud stand-in. */
    static Uri redirect(Uri uri) {
        PrinterStandIn p = printer;
        if (p != null && PrinterStandIn.IP.equals(uri.getHost()) && uri.getPort() < 0) {
            int port = "https".equals(uri.getScheme()) ? p.getHttpsPort() : p.getHttpPort();
            return uri.buildUpon().encodedAuthority(uri.getHost() + ":" + port).build();
        }
        CloudStandIn c = cloud;
        return c == null ? uri : redirect(uri, c.getPort());
    }

    /** https://host/path?q becomes http://127.0.0.1:port/host/path?q; addresses (printers) stay as they are. */
    static Uri redirect(Uri uri, int port) {
        String host = uri.getHost();
        if (host == null || host.matches("[0-9.]+") || host.equals("localhost")) {
            return uri;
        }
        return uri.buildUpon().scheme("http").encodedAuthority("127.0.0.1:" + port)
                .encodedPath("/" + host + (uri.getEncodedPath() == null ? "" : uri.getEncodedPath())).build();
    }

    /**
     * Puts the phone on a Wi-Fi network where it is 127.0.0.1 with netmask 255.255.255.255, so the
     * broadcast address LAN discovery sends to is 127.0.0.1 and nothing else.
     */
    public static void joinWifi(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("QuadaNor Lab");
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Takes the phone off Wi-Fi: no address, so LAN discovery sends nothing. */
    public static void leaveWifi(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
    }

    /**
     * The Wi-Fi network becomes available to the network requests the app has made (waiting up
     * to the given time for one), each callback on its own thread as on the system's callback
     * thread. False when the app made no request.
     */
    public static boolean wifiAvailable(Context context, long millis) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(1);
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>();
        if (!waitFor(() -> callbacks.addAll(shadowOf(connectivity).getNetworkCallbacks()), millis)) {
            return false;
        }
        for (ConnectivityManager.NetworkCallback callback : callbacks) {
            new Thread(() -> callback.onAvailable(network), "wifi available").start();
        }
        return true;
    }

    /**
     * Starts the app's printers over as a new process finds them: the printer manager is made
     * again from the context's saved state (the old one's discovery stopped), and no printer has
     * been seen on the LAN yet.
     */
    public static PrinterManager restartPrinters(Context context, String username, String token) throws Exception {
        PrinterManager old = PrinterManager.getInstance();
        if (old != null) {
            ((PrinterDiscoverer) field(PrinterManager.class, "printerDiscoverer").get(old)).stop();
        }
        field(LANPrintersManager.class, "mInstance").set(null, null);
        field(PrinterManager.class, "mInstance").set(null, null);
        return PrinterManager.getInstance(context, username, token);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Signs the seeded user (maker) in through the app's session; true once the session has the user. */
    public static boolean signIn(QuadaNorMobileApp app) {
        app.getUserManager().signIn("maker", "printit", (e, user) -> { });
        return waitFor(() -> app.getUserManager().isSignedIn(), 10000);
    }

    /**
     * The printer, found on the LAN, is authorized on its confirm screen ("Use this printer") and
     * becomes the default; true once that screen closes.
     */
    public static boolean authorize(Context context, PrinterStandIn printer) {
        Printer found = new Gson().fromJson(printer.describe().toString(), Printer.class);
        PrinterRegistry.register(found);
        ConfirmConnectionActivity confirm = Robolectric.buildActivity(ConfirmConnectionActivity.class,
                new Intent(context, ConfirmConnectionActivity.class).putExtra("EXTRA_PRINTER", found)).setup().get();
        confirm.findViewById(R.id.use_printer_button).performClick();
        return waitFor(confirm::isFinishing, 15000);
    }

    /**
     * Runs the main looper until the condition holds, for at most the given time. The looper's
     * clock moves on with the time waited, so delayed posts run when they are due.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The first view of the type in a view tree, or null. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a view tree shows: labels, typed text and hints of the visible views. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                out.add(text.getText().toString());
            } else if (text.getHint() != null) {
                out.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
