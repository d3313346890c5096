/*
 * Runs at most one LayoutSlicer at a time, shared across the process as a lazily created
 * singleton. When a slice completes, it downloads the result into the app's files directory with
 * Ion and hands the File, or an error, to one LayoutSlicerManagerListener. The layoutSlicer field
 * is the shared state: null means available. Cancel, any error and a finished download each clear
 * it and call saveState. The running layout id is kept in SharedPreferences so that the next
 * manager created resumes that slice, and a stored 0 means nothing resumes.
 */
package com.quadanor.api.printing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quadanor.api.ThingiverseClient;
import com.quadanor.api.printing.model.LayoutSliceStatus;

import java.io.File;

public class LayoutSlicerManager implements LayoutSlicer.LayoutSlicerListener {

    private static final String TAG = LayoutSlicerManager.class.getSimpleName();

    // Shared Preference Strings
    private static final String PREFS_NAME = LayoutSlicer.class.getCanonicalName();
    private static final String PREFS_LAYOUT_ID_KEY = "PREFS_LAYOUT_ID_KEY";

    /**
     * Created by the first getInstance call and cleared only by reset.
     */
    private static LayoutSlicerManager mInstance = null;

    private final Context context;
    private final ThingiverseClient thingiverseClient;

    private LayoutSlicer layoutSlicer;

    private LayoutSlicerManagerListener listener;

    private LayoutSlicerManager(Context context, ThingiverseClient thingiverseClient) {
        this.context = context;
        this.thingiverseClient = thingiverseClient;
        restoreState();
    }

    /**
     * This is not synchronized, and only the first caller's context and client are kept. Later
     * arguments are ignored until reset is called.
     */
    public static LayoutSlicerManager getInstance(Context context, ThingiverseClient thingiverseClient) {
        if (mInstance == null) {
            mInstance = new LayoutSlicerManager(context, thingiverseClient);
        }
        return mInstance;
    }

    /**
     * cancel runs first, so the stored id is 0 and the next getInstance builds a manager that
     * resumes nothing.
     */
    public static void reset() {
        if (mInstance != null) {
            mInstance.cancel();
        }
        mInstance = null;
    }

    public boolean isSlicerRunning() {
        return !isSlicerAvailable();
    }

    /**
     * The slicer stays non-null after it reports completion, until the download succeeds or fails,
     * so the manager counts as running during the download.
     */
    public boolean isSlicerAvailable() {
        return layoutSlicer == null;
    }

    public void cancel() {
        if (layoutSlicer != null) {
            layoutSlicer.stop(true);
        }
        layoutSlicer = null;
        saveState();
    }

    /**
     * When a slicer already exists, this returns false and leaves it untouched. slicerListener
     * goes to the slicer's start call, while the manager registers itself to receive completion
     * and download the file. saveState stores the id only if the slicer reports isRunning right
     * after start.
     */
    public boolean startSlicingWithLayoutId(int layoutId, FutureCallback<LayoutSliceStatus> slicerListener) {
        // Check to see if the slicer is available
        if (!isSlicerAvailable()) {
            return false;
        }

        // Create a slicer
        layoutSlicer = new LayoutSlicer(thingiverseClient);
        layoutSlicer.addListener(this);
        layoutSlicer.start(layoutId, slicerListener);

        saveState();
        return true;
    }

    public LayoutSlicer getLayoutSlicer() {
        return layoutSlicer;
    }

    /**
     * Runs from the constructor. A missing or 0 id means there is nothing to resume. A positive id
     * rebuilds the slicer with no per-call callback, so only this manager hears of completion.
     */
    private void restoreState() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int layoutId = prefs.getInt(PREFS_LAYOUT_ID_KEY, 0);
        if (layoutId > 0) {
            layoutSlicer = new LayoutSlicer(thingiverseClient);
            layoutSlicer.addListener(this);
            layoutSlicer.resumeSlicingWithLayoutId(layoutId);
        }
    }


    /**
     * For example, a running slicer on layout 42 stores 42, while a null or stopped slicer stores
     * 0. apply writes asynchronously.
     */
    private void saveState() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        int layoutSlicerId = 0;
        if (getLayoutSlicer() != null && getLayoutSlicer().isRunning()) {
            layoutSlicerId = getLayoutSlicer().getLayoutId();
        }
        editor.putInt(PREFS_LAYOUT_ID_KEY, layoutSlicerId);
        editor.apply();
    }

    /**
     * The listener hears of the error before cleanup and receives a null file. Unlike cancel, the
     * slicer is stopped with false.
     */
    private void handleException(Exception exception) {
        // Notify the listener of the error
        if (listener != null) {
            listener.onLayoutSlicerComplete(exception, null);
        }

        // Clean up
        if (layoutSlicer != null) {
            layoutSlicer.stop(false);
        }
        layoutSlicer = null;
        saveState();
    }

    /* === LayoutSlicer.LayoutSlicerListener === */
    @Override
    public void onLayoutSliceComplete(Exception exception, Uri fileUri) {
        Log.v(TAG, "onLayoutSliceComplete: " + exception + ", " + fileUri);
        // Errors from the slicer take the same cleanup path as download errors.
        if (exception != null) {
            handleException(exception);
            return;
        }

        // Download the file
        File outputFile = new File(context.getFilesDir(), fileUri.getLastPathSegment());
        // The file takes the URI's last path segment as its name, so a later result with the same
        // name overwrites the earlier download. fileUri is used without a null check on this path.
        Ion
                .with(context)
                .load(fileUri.toString())
                .write(outputFile).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File file) {
                Log.i(TAG, "e: " + e + ", " + file);
                // There are three outcomes: a transport error, no file, or a file. Only the last
                // one reaches the listener with a File.
                if (e != null) {
                    handleException(e);
                } else if (file == null) {
                    handleException(new Exception("No file downloaded."));
                } else {
                    // Notify the listener of the downloaded file
                    if (listener != null) {
                        // The listener gets the file before the slicer is cleared. The slicer is
                        // not stopped here, only dropped.
                        listener.onLayoutSlicerComplete(null, file);
                    }

                    // Clean up
                    layoutSlicer = null;
                    saveState();
                }
            }
        });
    }

    /* === Listener === */
    public void setListener(LayoutSlicerManagerListener listener) {
        // A single listener that replaces any earlier one. Null stops notifications.
        this.listener = listener;
    }

    @Override
    public void onLayoutSliceStatusUpdated(LayoutSliceStatus status) {
        // Status updates are only logged here. Callers see them through the callback they passed
        // to startSlicingWithLayoutId.
        Log.v(TAG, "onLayoutSliceStatusUpdated: " + status);
    }

    /**
     * Listener Interface for LayoutSlicerManager
     */
    public interface LayoutSlicerManagerListener {
        /**
         * In this class each call carries either an exception with a null file or a file with a
         * null exception.
         */
        void onLayoutSlicerComplete(final Exception exception, File downloadedFile);
    }
}
