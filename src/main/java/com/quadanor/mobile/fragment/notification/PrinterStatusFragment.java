/*
 * Base class for status screens that show the printer camera. onResume takes the active printer
 * client, shows its latest cached frame and registers this fragment as an Observer on the matching
 * plain or encrypted client. update() then reposts to the UI thread, fetches the newest frame and
 * hands it to the subclass through showCameraBitmap. onPause stops the camera and unregisters. The
 * saved printerClient links the resume and pause steps.
 */
package com.quadanor.mobile.fragment.notification;

import android.app.Activity;
import android.graphics.Bitmap;

import com.quadanor.api.printing.PrinterClient;
import com.quadanor.api.printing.PrinterClientInterface;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.QuadaNorMobileApp;

import java.util.Observable;
import java.util.Observer;

public abstract class PrinterStatusFragment extends PrinterStatusReceiverFragment
        implements Observer {

    /**
     * Last frame shown. It survives pause and resume, so onResume fetches a new one only when this
     * is null.
     */
    protected Bitmap cameraBitmap;
    /**
     * Set true when listening starts and false when camera polling stops.
     */
    protected boolean cameraPolling;
    private PrinterClientInterface printerClient;
    public static final String TAG = "PrinterStatusFragment";

    @Override
    public void onPause() {
        super.onPause();
        // The camera stop goes through the client saved in onResume, when there is one, which
        // also stops telling this fragment its frames.
        stopCameraPolling();
    }

    /**
     * Called on the UI thread with a non-null bitmap. The exception argument is always null in
     * this class.
     */
    protected abstract void showCameraBitmap(Bitmap cameraBitmap, Exception e);

    @Override
    public void onResume() {
        super.onResume();
        // The client is re-read on every resume, so a different active printer is picked up after
        // returning to the screen.
        printerClient = PrinterManager.getInstance().getActivePrinterClient();
        if (cameraBitmap == null && printerClient != null) {
            cameraBitmap = printerClient.getLatestCameraBitmap();
        }

        if (cameraBitmap != null) {
            showCameraBitmap(cameraBitmap, null);
        }
        startListening();
    }

    /**
     * The observer is added through the application's printer manager, not through printerClient
     * directly.
     */
    private void startListening() {
        cameraPolling = true;
        // The observer is registered on the plain or the encrypted client, depending on the active
        // client's type, and on none without an active client.
        if (printerClient instanceof PrinterClient) {
            ((QuadaNorMobileApp) getActivity().getApplication()).getPrinterManager().getPrinterClient().addObserver(this);
        } else if (printerClient != null) {
            ((QuadaNorMobileApp) getActivity().getApplication()).getPrinterManager().getEncryptedPrinterClient().addObserver(this);
        }
    }

    /**
     * The cast assumes the active client is an Observable, and it throws otherwise. With no
     * client, only the flag is cleared.
     */
    private void stopCameraPolling() {
        if (printerClient != null) {
            printerClient.sendRequestCameraStop();
            ((Observable) printerClient).deleteObserver(this);
        }
        cameraPolling = false;
    }

    @Override
    public void update(Observable observable, Object o) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                PrinterManager printerManager = ((QuadaNorMobileApp) activity.getApplication()).getPrinterManager();
                // The branch follows the client type saved in onResume, and the frame is read from
                // the matching client in the printer manager.
                if(printerClient instanceof PrinterClient) {
                    if (printerManager == null || printerManager.getPrinterClient() == null) {
                        return;
                    }
                    // getActivity() is checked again because the fragment can detach between
                    // posting and running. If it has detached, the previous cameraBitmap is shown
                    // again.
                    if (getActivity() != null) {
                        cameraBitmap = ((QuadaNorMobileApp) getActivity().getApplication()).getPrinterManager().getPrinterClient().getLatestCameraBitmap();
                    }

                    if (cameraBitmap != null) {
                        showCameraBitmap(cameraBitmap, null);
                    }
                } else {
                    if (printerManager == null || printerManager.getEncryptedPrinterClient() == null) {
                        return;
                    }
                    if (getActivity() != null) {
                        cameraBitmap = ((QuadaNorMobileApp) getActivity().getApplication()).getPrinterManager().getEncryptedPrinterClient().getLatestCameraBitmap();
                    }

                    if (cameraBitmap != null) {
                        showCameraBitmap(cameraBitmap, null);
                    }

                }
            }
        });
    }

}
