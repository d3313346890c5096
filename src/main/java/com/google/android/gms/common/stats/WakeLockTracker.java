/*
 * Sends wake-lock events to a logging service as WakeLockEvent extras, but only while a
 * process-wide flag is on; that flag is computed on first use and then cached. Callers get the
 * shared instance from a() and call one of the a(...) overloads; the shorter overload passes a
 * timeout of 0. An event is dropped if its key is empty or its type is not 7, 8, 10 or 11.
 */
package com.google.android.gms.common.stats;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class WakeLockTracker
{
  private static final String TAG = "WakeLockTracker";
  /**
   * Static cache for checkLoggingEnabled. It stays null until the first check and is then never recomputed
   * for the life of the process.
   */
  private static Boolean loggingEnabled;
  private static WakeLockTracker instance = new WakeLockTracker();
  
  public static WakeLockTracker a()
  {
    return instance;
  }
  
  private static boolean isLoggingEnabled(Context context)
  {
    // Computed once and cached
    if (loggingEnabled == null) {
      loggingEnabled = checkLoggingEnabled(context);
    }
    return loggingEnabled.booleanValue();
  }
  
  /**
   * Both conditions must hold for logging to be on; a SecurityException while checking counts as
   * off, and the cached result then stays false.
   */
  private static boolean checkLoggingEnabled(Context context)
  {
    boolean enabled = false;
    try
    {
      if (com.google.android.gms.common.a.b_2.a() && c_2.b_2.a.a().intValue() != d.b) {
        enabled = true;
      }
    }
    catch (SecurityException e) {}
    return enabled;
  }
  
  public void a(Context context, String wakeLockKey, int eventType, String wakeLockName, String secondaryName, String hostName, int lockType, List<String> packages)
  {
    a(context, wakeLockKey, eventType, wakeLockName, secondaryName, hostName, lockType, packages, 0L);
  }
  
  public void a(Context context, String wakeLockKey, int eventType, String wakeLockName, String secondaryName, String hostName, int lockType, List<String> packages, long timeout)
  {
    if (!isLoggingEnabled(context)) {
      return;
    }
    // A null or empty key is logged and the event is dropped before any timestamp is taken.
    if (TextUtils.isEmpty(wakeLockKey))
    {
      Log.e(TAG, "missing wakeLock key. " + wakeLockKey);
      return;
    }
    long currentTimeMillis = System.currentTimeMillis();
    // Only these event types are logged
    if ((7 == eventType) || (8 == eventType) || (10 == eventType) || (11 == eventType))
    {
      // The event records both wall-clock and elapsed-realtime times; the package list and this
      // app's package name both pass through f.a first.
      WakeLockEvent event = new WakeLockEvent(currentTimeMillis, eventType, wakeLockName, lockType, f.a(packages), wakeLockKey, SystemClock.elapsedRealtime(), com.google.android.gms.common.a.g.a(context), secondaryName, f.a(context.getPackageName()), com.google.android.gms.common.a.g.b(context), timeout, hostName);
      try
      {
        // The event goes out by starting the service named by component d.a; any failure is
        // reported with Log.wtf and is not rethrown to the caller.
        context.startService(new Intent().setComponent(d.a).putExtra("com.google.android.gms.common.stats.EXTRA_LOG_EVENT", event));
      }
      catch (Exception e)
      {
        Log.wtf(TAG, e);
      }
    }
  }
}
