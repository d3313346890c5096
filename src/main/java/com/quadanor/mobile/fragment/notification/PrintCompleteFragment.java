/*
 * Shows the final screen after a print, with the file name, the print time formatted as hh:mm:ss
 * and one camera snapshot. A Timer polls every 1.5 s: it asks the active client to start the
 * camera until a frame is available, then on the next pass shows that frame, stops the camera and
 * cancels itself. The Done button acknowledges completion and closes the activity. Reprint sends a
 * print-again command and opens the status activity. onDestroyView cancels polling and stops the
 * camera.
 */
package com.quadanor.mobile.fragment.notification;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadanor.api.printing.PrinterClientInterface;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.printing.PrinterStatusActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PrintCompleteFragment extends Fragment {

    public static final String TAG = "PrintCompleteFragment";

    private PrinterClientInterface printerClient;

    String fileName;
    /**
     * -1 means no print time was given, and onCreateView then leaves the time text unchanged.
     */
    int printTime = -1;

    View rootView;
    Bitmap cameraBitmap;
    ImageView cameraView;
    Timer pollTimer;

    private boolean cameraStarted = false;

    SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start the values come from the fragment arguments. On re-creation they come
        // from the saved state under the same keys. A missing int key reads as 0, not -1, and
        // shows as "00:00:00".
        if(savedInstanceState==null) {
            Bundle bundle = getArguments();
            fileName = bundle.getString("EXTRA_FILENAME");
            printTime = bundle.getInt("EXTRA_PRINT_TIME");
        } else {
            fileName = savedInstanceState.getString("EXTRA_FILENAME");
            printTime = savedInstanceState.getInt("EXTRA_PRINT_TIME");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_print_complete, null);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        TextView printingText = (TextView) rootView.findViewById(R.id.printingTextView);
        TextView timeText = (TextView) rootView.findViewById(R.id.timeTextView);
        LinearLayout reprintBtn = (LinearLayout) rootView.findViewById(R.id.btn_printing_reprint);

        // Reprint is hidden unless the preferences hold PREF_KEY_LAYOUT_ID.
        if(!preferences.contains("PREF_KEY_LAYOUT_ID")) {
            reprintBtn.setVisibility(View.GONE);
        }

        if(fileName != null) {
            String formattedPrintingText = getString(R.string.finished_printing_of, fileName.toUpperCase());
            printingText.setText(formattedPrintingText);
        }

        // Integer division already truncates, so the floor calls do not change the result. For
        // example, 3725 s gives 1 hour, 2 minutes and 5 seconds, which shows as "01:02:05".
        if(printTime != -1) {
            int seconds = Math.round(printTime);
            int hours = (int)Math.floor(seconds / (60 * 60));
            int min = (int)Math.floor((seconds % (60 * 60)) / 60.0);
            int sec = seconds % 60;
            String time = String.format("%02d:%02d:%02d", hours, min, sec);
            timeText.setText(time);
        }

        this.printerClient = PrinterManager.getInstance().getActivePrinterClient();

        cameraView = (ImageView) rootView.findViewById(R.id.cameraImageView);
        pollTimer = new Timer();
        // The first pass runs at once and later passes follow every 1500 ms on the Timer's
        // background thread.
        pollTimer.scheduleAtFixedRate(new CameraPollTask(), 0, 1500);

        rootView.findViewById(R.id.btn_printing_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((QuadaNorMobileApp) getActivity().getApplication()).getPrinterClient().sendAcknowledgeCompleteCommand();
                getActivity().finish();
            }
        });

        reprintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printerClient.sendPrintAgainCommand();
                Intent intent = new Intent(getActivity(), PrinterStatusActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the screen ends the polling and the camera it may have started.
        cancelTimer();
        printerClient.sendRequestCameraStop();
    }

    /**
     * Runs on the Timer thread, so each pass reposts its work to the UI thread. If the fragment is
     * detached, getActivity() is null and the pass is skipped.
     */
    public class CameraPollTask extends TimerTask {

        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // A pass posted before the view was destroyed does nothing.
                    if (getView() == null) {
                        return;
                    }
                    // The first pass that finds a cached frame only marks the camera as started.
                    // The next pass shows that same stored bitmap without fetching again, then
                    // stops the camera and the timer. The snapshot therefore appears about 1.5 s
                    // after the first frame was found.
                    if (!cameraStarted) {
                        printerClient.sendRequestCameraStart();
                        cameraBitmap = printerClient.getLatestCameraBitmap();
                        if (cameraBitmap != null) {
                            cameraStarted = true;
                        }

                    } else {
                        cameraView.setImageBitmap(cameraBitmap);
                        printerClient.sendRequestCameraStop();
                        cancelTimer();
                    }
                }
            });
        }
    }

    /**
     * cancel() stops future runs and purge() drops cancelled tasks from the timer queue. The poll
     * task and onDestroyView can both call this, and Timer accepts repeated cancel calls.
     */
    private void cancelTimer() {
        pollTimer.cancel();
        pollTimer.purge();
    }
}
