// Stand-in for Play services' DeviceStateUtils (not on Maven Central): the device state and
// battery level that WakeLockTracker puts into a WakeLockEvent.
package com.google.android.gms.common.a;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

public final class g {
    private static Intent battery(Context context) {
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** (interactive << 1) | plugged in; -1 without a context or PowerManager. */
    public static int a(Context context) {
        if (context == null || context.getApplicationContext() == null) {
            return -1;
        }
        Intent intent = battery(context);
        int plugged = intent == null ? 0 : intent.getIntExtra("plugged", 0);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return -1;
        }
        return ((pm.isInteractive() ? 1 : 0) << 1) | ((plugged & 7) != 0 ? 1 : 0);
    }

    /** Battery level as level / scale; NaN when unknown. */
    public static float b(Context context) {
        Intent intent = battery(context);
        if (intent == null) {
            return Float.NaN;
        }
        return intent.getIntExtra("level", -1) / (float) intent.getIntExtra("scale", -1);
    }
}
