/*
 * Introduces print-tool attachment. It plays the attach-extruder video in a loop, records a
 * "Settings Attach Extruder" analytics event, and sends the continue command when Next is tapped.
 * The default printer from PrinterManager supplies its machine type, firmware version and tool id
 * as JSON properties. When there is no default printer, the event is sent with an empty object.
 * Playback starts once the player is prepared, restarts on completion and stops in onPause.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingPrintToolIntroFragment extends Fragment {
    /**
     * This tag labels the log lines written when reading printer details fails in onCreateView.
     */
    public static final String TAG = "LoadingPrintToolIntroFragment";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, and the fragment then attaches the view to its container.
        View view = inflater.inflate(R.layout.fragment_loading_print_tool_intro, null);

        view.findViewById(R.id.next_button).setOnClickListener(nextClickListener);

        videoView = (VideoView) view.findViewById(R.id.video_view);
        setupVideo();
        // Declared outside the try so the catch blocks can put it in the log message. It is still
        // null there if getDefaultPrinter itself threw.
        Printer defaultPrinter = null;
        JSONObject properties = new JSONObject();
        try {
            defaultPrinter = PrinterManager.getInstance().getDefaultPrinter();
            if (defaultPrinter != null) {
                // Any of these puts can throw JSONException. A failure keeps the keys already
                // added and skips the rest.
                properties.put("printer_type", defaultPrinter.getMachineType());
                properties.put("firmware_version", defaultPrinter.getFirmwareVersion());
                properties.put("extruder_id", defaultPrinter.getToolID());
            }
        }catch (NullPointerException e) {
            Log.e(TAG,"Exception trying to get printer details :>" + defaultPrinter);
        }catch (JSONException e) {
            Log.e(TAG,"Exception trying to get printer details :> "+defaultPrinter);
        }
        // This is sent in every case, after the try, with whatever properties were collected,
        // which may be none.
        Analytics.getInstance().trackEvent(getActivity(), "Settings Attach Extruder", properties);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback when the fragment pauses, so the looping clip does not keep running.
        videoView.stopPlayback();
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.next_button == v.getId()) {
                PrinterManager.getInstance().getActivePrinterClient().sendContinueProcessCommand();
            }
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            videoView.start();
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            videoView.start();
        }
    };

    private void setupVideo() {
        // Uses the same video resource name as LoadingPrintToolErrorFragment.
        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/" + SetupSession.getInstance().getAttachExtruderVideoName()));
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
    }

    private VideoView videoView;
}
