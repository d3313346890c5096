package com.quadanor.mobile;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quadanor.api.printing.PrinterClient;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;

/**
 * Tells the status screens about the monitored printer: each notification its client receives,
 * and the end of its session, is broadcast locally as BROADCAST_PRINTER_STATUS_UPDATE. The screens
 * then read the client's latest notification.
 */
public class PrinterStatusFeed implements PrinterClient.PrinterClientListener {
    private final Context context;

    public PrinterStatusFeed(Context context) {
        this.context = context;
    }

    private void broadcast() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.quadanor.api.BROADCAST_PRINTER_STATUS_UPDATE"));
    }

    @Override
    public void onDisconnected() {
        broadcast();
    }

    @Override
    public void onSystemNotificationReceived(PrinterSystemNotification printerResponse) {
        broadcast();
    }

    @Override
    public void onStateNotificationReceived(PrinterStateNotification printerResponse) {
        broadcast();
    }

    @Override
    public void onUnknownMessageReceived(Object message) {
    }

    @Override
    public void onException(Exception e) {
    }

    @Override
    public void onConnected() {
    }
}
