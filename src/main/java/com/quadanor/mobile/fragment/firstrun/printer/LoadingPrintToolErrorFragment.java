/*
 * Shows the print-tool attachment error with a looping video and a retry button. The video URI
 * uses the attach-extruder name from SetupSession, the same name LoadingPrintToolIntroFragment
 * uses. Playback starts when the player is prepared and restarts on completion. An analytics error
 * event is recorded every time the view is created, and onPause stops playback.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;

public class LoadingPrintToolErrorFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading_print_tool_error, container, false);

        view.findViewById(R.id.next_button).setOnClickListener(retryClickListener);
        // The view is looked up before setupVideo, which registers both listeners on it.
        videoView = (VideoView) view.findViewById(R.id.video_view);
        setupVideo();

        Analytics.getInstance().trackEvent(getActivity(), "FRE Attach Extruder Error", null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the looping clip while the fragment is paused, so it does not keep running.
        videoView.stopPlayback();
    }

    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.next_button == v.getId()) {
                // This sends a retry to whichever client is active when the button is tapped,
                // where the intro screen sends the continue command.
                PrinterManager.getInstance().getActivePrinterClient().sendRetry();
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
            // Restarting on completion loops the clip.
            videoView.start();
        }
    };

    private void setupVideo() {
        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/" + SetupSession.getInstance().getAttachExtruderVideoName()));
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
    }

    private VideoView videoView;
}
