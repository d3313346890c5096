/*
 * Base fragment that turns printer status broadcasts into typed callbacks. onCreate builds one
 * receiver; onResume first replays the active client's latest notification to the subclass, then
 * registers the receiver with LocalBroadcastManager, and onPause unregisters it. The receiver
 * reads no data from the intent: it rereads the latest notification from the active client and
 * dispatches it by type to onSystemNotification or onStateNotification.
 */
package com.quadanor.mobile.fragment.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quadanor.api.printing.PrinterClient;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.PrinterNotification;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;

public abstract class PrinterStatusReceiverFragment extends Fragment {

    private static final String TAG = "PrinterStatusReceiverFragment";
    /**
     * Created once in onCreate and reused for every resume and pause registration cycle.
     */
    protected BroadcastReceiver statusReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive after the fragment is detached are dropped, so subclass
                // callbacks run only with an attached activity.
                if (getActivity() == null) {
                    return;
                }

                // The notification comes from the active client, not from the intent.
                PrinterNotification notification =
                        PrinterManager.getInstance().getActivePrinterClient().getLatestPrinterNotification();
                if (notification instanceof PrinterSystemNotification) {
                    onSystemNotification((PrinterSystemNotification) notification);
                } else if (notification instanceof PrinterStateNotification) {
                    onStateNotification((PrinterStateNotification) notification);
                } else {
                    // A null notification also ends up here, since instanceof is false for null.
                    Log.e(TAG, "FAILED TO IDENTIFY NOTIIFCATION TYPE");
                }
            }
        };
    }

    protected abstract void onStateNotification(PrinterStateNotification notification);

    protected abstract void onSystemNotification(PrinterSystemNotification notification);

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration at the end of onResume, so a paused fragment receives no
        // broadcasts.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(statusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Without a manager or an active client nothing is replayed and the receiver is not
        // registered, so no updates arrive until the next resume.
        if (PrinterManager.getInstance() == null) {
            return;
        }
        if (PrinterManager.getInstance().getActivePrinterClient() == null) {
            return;
        }
        PrinterNotification notification =
                PrinterManager.getInstance().getActivePrinterClient().getLatestPrinterNotification();

        // Replaying the stored notification fills the view at once instead of waiting for the next
        // broadcast; unknown types are silently skipped here.
        if (notification != null) {
            if (notification instanceof PrinterSystemNotification) {
                onSystemNotification((PrinterSystemNotification) notification);
            } else if (notification instanceof PrinterStateNotification) {
                onStateNotification((PrinterStateNotification) notification);
            }
        }

        // Picks the action by client class: a PrinterClient listens for the plain update action,
        // any other client type for the SSL variant.
        IntentFilter filter = PrinterManager.getInstance().getActivePrinterClient() instanceof PrinterClient ?
                new IntentFilter("com.quadanor.api.BROADCAST_PRINTER_STATUS_UPDATE") :
                new IntentFilter("com.quadanor.api.BROADCAST_PRINTER_STATUS_UPDATE_SSL");

        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(
                statusReceiver,
                filter);
    }
}
