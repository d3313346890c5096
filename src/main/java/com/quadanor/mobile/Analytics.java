package com.quadanor.mobile;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Records the app's events. The analytics service behind it is not part of this build, so each
 * event is written to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static Analytics instance;

    /**
     * Synchronized, so threads racing on first use share one instance.
     */
    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackEvent(Context context, String event, JSONObject properties) {
        // A null properties object logs just the event name.
        Log.d(TAG, event + (properties == null ? "" : " " + properties));
    }

    public void logEvent(Context context, String event, JSONObject properties) {
        trackEvent(context, event, properties);
    }
}
