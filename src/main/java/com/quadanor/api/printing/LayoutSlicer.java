/*
 * Drives one server-side slicing job for a layout id. start asks the client to begin slicing, and
 * each status reply goes to handleSlicingCallback, which finishes, fails, or notifies listeners
 * and polls again five seconds later. Polling and completion share the started flag, layoutId and
 * a Handler whose pending polls stop clears. Starting while a job runs cancels the previous job
 * first. Listeners receive progress updates and a completion that carries either an error or a
 * download Uri.
 */
package com.quadanor.api.printing;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.ThingiverseClient;
import com.quadanor.api.model.Ok;
import com.quadanor.api.printing.model.LayoutSliceStatus;

import java.util.ArrayList;

public class LayoutSlicer {
    private static final String TAG = "LayoutSlicer";

    private final ThingiverseClient thingiverseClient;
    private Handler checkStatusHandler;
    private boolean started;
    private LayoutSliceStatus latestStatus;
    private int layoutId;
    private ArrayList<LayoutSlicerListener> listeners;

    public interface LayoutSlicerListener {
        public void onLayoutSliceComplete(Exception error, Uri sliceUri);
        public void onLayoutSliceStatusUpdated(LayoutSliceStatus status);
    }

    public LayoutSlicer(ThingiverseClient client) {
        thingiverseClient = client;
        listeners = new ArrayList<LayoutSlicerListener>();
        // The no-argument Handler binds to the looper of the constructing thread, so polls run on
        // that thread and it must have a looper.
        checkStatusHandler = new Handler();
    }

    public int getLayoutId() {
        return layoutId;
    }

    public boolean isRunning() {
        return started;
    }

    public LayoutSliceStatus getLatestStatus() {
        return this.latestStatus;
    }

    public void addListener(LayoutSlicerListener listener) {
        // A listener that is already present is not added twice.
        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }

    public void removeListener(LayoutSlicerListener listener) {
        listeners.remove(listener);
    }

    public void start(int layoutId, final FutureCallback<LayoutSliceStatus> callback) {
        Log.d(TAG, "start()");
        if (started) {
            // Restarting cancels the running job on the server for the old layout id before the
            // new one starts.
            stop(true);
        }
        started = true;
        this.layoutId = layoutId;
        startSlicingWithLayoutId(this.layoutId, callback);
    }

    private void startSlicingWithLayoutId(int layoutId, final FutureCallback<LayoutSliceStatus> callback) {
        thingiverseClient.startSlice(layoutId, new FutureCallback<LayoutSliceStatus>() {
            public void onCompleted(Exception e, LayoutSliceStatus status) {
                // Internal handling runs before the caller's callback, so listeners hear about the
                // first reply before the callback does.
                handleSlicingCallback(e, status);
                if (callback != null) {
                    callback.onCompleted(e, status);
                }
            }
        });
    }

    /**
     * Skips startSlice and polls the status of a job already running for this layout id.
     */
    public void resumeSlicingWithLayoutId(int layoutId) {
        if (started) {
            stop(true);
        }
        started = true;
        this.layoutId = layoutId;
        checkSliceStatus();
    }

    /**
     * Does nothing when not running; otherwise it clears pending polls, and with cancel true it
     * also asks the server to cancel the current layout id.
     */
    public void stop(boolean cancel) {
        Log.d(TAG, "stop()");
        if (!started) {
            return;
        }
        started = false;
        checkStatusHandler.removeCallbacksAndMessages(null);
        if (cancel) {
            cancelSlicing(this.layoutId);
        }
    }

    private void cancelSlicing(int layoutId) {
        thingiverseClient.cancelSlice(layoutId, new FutureCallback<Ok>() {
            public void onCompleted(Exception e, Ok t) {
                Log.v(TAG, "cancelSlicing complete: " + e + ", " + t);
            }
        });
    }

    /**
     * Checks are made in order: a request error stops without cancelling; sliced with a download
     * Uri completes; a non-empty errors string stops with cancel; anything else, while started,
     * counts as progress. Example: a status that is not sliced, with empty errors while started,
     * notifies listeners and schedules checkSliceStatus in 5000 ms.
     */
    private void handleSlicingCallback(Exception error, LayoutSliceStatus status) {
        latestStatus = status;

        if (error != null) {
            Log.w(TAG, "startSlicing error " + error);
            this.stop(false);
            for (LayoutSlicerListener listener : listeners) {
                listener.onLayoutSliceComplete(error, null);
            }
        } else if (status.status.equals("sliced") && status.getSliceDownloadUri() != null) {
            handleSlicingComplete(status.getSliceDownloadUri());
        } else if (status.errors != null && status.errors.length() > 0) {
            Exception e = new Exception(status.errors);
            Log.w(TAG, "Got error from server: '" + status.errors + "'");
            this.stop(true);
            for (LayoutSlicerListener listener : listeners) {
                listener.onLayoutSliceComplete(e, null);
            }
        } else if (started) {
            for (LayoutSlicerListener listener : listeners) {
                listener.onLayoutSliceStatusUpdated(status);
            }
            checkStatusHandler.postDelayed(new Runnable() {
                public void run() {
                    // started is checked again when the poll fires, in case a stop came after the
                    // post.
                    if (started) {
                        checkSliceStatus();
                    }
                }
            }, 5000);
        }
    }

    private void handleSlicingComplete(Uri uri) {
        // Stopping first makes isRunning false while listeners run; no cancel is sent because the
        // slice is finished.
        this.stop(false);
        for (LayoutSlicerListener listener : listeners) {
            listener.onLayoutSliceComplete(null, uri);
        }
    }

    private void checkSliceStatus() {
        thingiverseClient.getSliceStatus(layoutId, new FutureCallback<LayoutSliceStatus>() {
            public void onCompleted(Exception error, LayoutSliceStatus status) {
                handleSlicingCallback(error, status);
            }
        });
    }

}
