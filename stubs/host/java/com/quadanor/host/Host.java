/*
 * The host's side of a run on Robolectric (not product code): starts the stand-ins from stubs/ and
 * points the app's default Ion instance at them, so that the hosts written in the code reach the
 * cloud stand-in on loopback. Used by the start command (Start) and by the tests.
 */
package com.quadanor.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;
import com.quadanor.standin.CloudStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Host {

    private static CloudStandIn cloud;
    private static AsyncHttpRequestFactory original;

    private Host() {
    }

    /** Starts a fresh cloud stand-in from its seed and sends every named host of the default Ion instance to it. */
    public static synchronized CloudStandIn startCloud(Context context) throws Exception {
        if (cloud != null) {
            cloud.stop();
        }
        cloud = new CloudStandIn(new File("stubs/data/cloud.json"));
        cloud.start();
        final int port = cloud.getPort();
        Ion.Config config = Ion.getDefault(context).configure();
        if (original == null) {
            original = config.getAsyncHttpRequestFactory();
        }
        config.setAsyncHttpRequestFactory((uri, method, headers) -> original.createAsyncHttpRequest(redirect(uri, port), method, headers));
        return cloud;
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
     * Puts the phone's Wi-Fi on this machine: address 127.0.0.1 with a /32 netmask, so discovery
     * broadcasts reach only 127.0.0.1.
     */
    public static void loopbackWifi(Context context) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        dhcp.gateway = 0x0100007F;
        shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
