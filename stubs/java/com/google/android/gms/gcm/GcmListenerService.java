/*
 * Stand-in for Play Services' GcmListenerService (play-services-gcm is not on Maven Central). The push
 * transport is not rebuilt: a message reaches the service as the extras of the Intent that starts it
 * ("from" names the sender), and onMessageReceived runs on a background thread, as with GCM.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                String from = data.getString("from");
                data.remove("from");
                onMessageReceived(from, data);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
