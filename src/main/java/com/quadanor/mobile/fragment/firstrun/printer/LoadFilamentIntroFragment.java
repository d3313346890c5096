/*
 * Introduces filament loading with a looping instructional video and the printer's picture.
 * onCreateView points the VideoView at a raw resource named by SetupSession. The prepared and
 * completion listeners both start playback, so the clip starts once it is ready and restarts every
 * time it ends. Next sends the continue command to the active printer client.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;

public class LoadFilamentIntroFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load_filament_intro, container, false);

        // videoView has to be assigned before setupVideo, which uses it.
        videoView = (VideoView) view.findViewById(R.id.video_view);
        setupVideo();

        view.findViewById(R.id.next_button).setOnClickListener(nextClickListener);

        View image = view.findViewById(R.id.rounded_image_view);
        ((ImageView) image).setImageDrawable(
                ContextCompat.getDrawable(getActivity(), SetupSession.getInstance().getPrinterImageResource()));

        return view;
    }

    /**
     * Only calls the superclass, and playback is left to the prepared listener.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the player when onPause() runs; the video is not restarted anywhere else in this
        // class.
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

    /**
     * setVideoURI prepares the player asynchronously, so playback starts here, once the media is
     * ready, not in onCreateView.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            videoView.start();
        }
    };

    /**
     * Starting again on completion makes the clip loop until onPause stops playback.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            videoView.start();
        }
    };

    private void setupVideo() {
        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/" + SetupSession.getInstance().getLoadFilamentVideoName()));
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
    }

    /**
     * This field is declared at the end but used by the methods above, and it is null until
     * onCreateView assigns it.
     */
    private VideoView videoView;
}
