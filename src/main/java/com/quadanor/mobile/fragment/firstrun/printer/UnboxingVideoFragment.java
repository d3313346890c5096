/*
 * Plays an unboxing video for the chosen printer type above a short list of setup steps, then
 * moves to a type-specific next screen. The video is a raw resource named by the setup session. It
 * starts only after the player reports it is prepared, and completion marks it ready again, so
 * playback restarts when it ends. Pause pauses the video, and resume starts it again if it has
 * been prepared. Next reads the printer type stored in the session and opens one of three screens,
 * doing nothing for a missing or other type.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quadanor.api.printing.model.Printer;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;

import java.util.ArrayList;

public class UnboxingVideoFragment extends Fragment
{
    public static final String TAG = "UnboxingVideoFragment";

    private VideoView videoView;
    /**
     * Stays false until the first prepare callback. A resume before then does nothing, and the
     * callback starts playback itself.
     */
    private boolean videoReady;
    private ArrayList<InstructionItem> instructions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_unboxing_video, container, false);

        videoView = (VideoView) view.findViewById(R.id.video_view);

        String videoName = SetupSession.getInstance().getVideoName();
        setVideoUri("android.resource://" + getActivity().getPackageName() + "/raw/" + videoName);

        view.findViewById(R.id.next_button).setOnClickListener( clickListener );

        ListView listView = (ListView) view.findViewById(R.id.listView);

        instructions = new ArrayList<>();
        instructions.add(new InstructionItem(R.drawable.ic_wifi, R.string.fre_wifi_instructions));
        instructions.add(new InstructionItem(R.drawable.ic_remove_clips, R.string.fre_remove_clips_instructions));
        instructions.add(new InstructionItem(R.drawable.ic_power_on, R.string.fre_power_on_instructions));

        InstructionListAdapter adapter = new InstructionListAdapter(getActivity(), instructions);

        listView.setDivider(null);
        listView.setAdapter(adapter);

        // Uses the same event name as the older-printer screen.
        Analytics.getInstance().trackEvent(getActivity(), "FRE Printer is On", null);

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        stopVideo();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // On first display this does nothing, because videoReady is still false. After a pause it
        // starts the already prepared video again.
        playIfReady();
    }

    private void setVideoUri(String uri)
    {
        videoView.setVideoURI(Uri.parse(uri));

        videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                onVideoReady();
            }
        });

        videoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                // Treating completion as ready calls start again, so the finished video plays once
                // more.
                onVideoReady();
            }
        });
    }

    private void stopVideo()
    {
        // Paused, not released: a surface that stays alive is not prepared again, so resume can
        // start the same player.
        videoView.pause();
    }

    private void onVideoReady()
    {
        videoReady = true;
        playIfReady();
    }

    private void playIfReady()
    {
        if(videoReady)
        {
            videoView.start();
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Printer.PrinterType type = SetupSession.getInstance().getPrinterType();
            // Without a stored type there is no screen to pick, so the tap is ignored.
            if(type == null)
            {
                return;
            }

            switch(type)
            {
                case kReplicatorPlus:
                    replaceFragment(new ActivateHotspotFragment());
                    break;

                case kReplicatorMini2:
                    replaceFragment(new PrinterHotspotFragment());
                    break;

                case kReplicatorZ18:
                    replaceFragment(new Z18InstructionsFragment());
                    break;

                // Any other type, such as the invalid one, leaves the tap without effect.
                default:
                    break;
            }
        }

        private void replaceFragment(Fragment fragment)
        {
            // Added to the back stack like the selection screen, so back returns to the video.
            getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        }
    };

    /**
     * Holds resource ids only. The icon and text are resolved when a row is bound.
     */
    public static class InstructionItem
    {
        private final int iconRes;
        private final int textRes;

        public InstructionItem(int iconRes, int textRes)
        {
            this.iconRes = iconRes;
            this.textRes = textRes;
        }

        public int getIconRes() { return iconRes; }
        public int getTextRes() { return textRes; }
    }

    public class InstructionListAdapter extends ArrayAdapter<InstructionItem>
    {
        private final LayoutInflater inflater;

        public InstructionListAdapter(Context context, ArrayList<InstructionItem> list)
        {
            super(context, R.layout.instructions_row_small, list);
            inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent)
        {
            // As with the printer list, new and recycled rows alike are bound to their position.
            if(row == null)
            {
                row = inflater.inflate(R.layout.instructions_row_small, parent, false);
            }

            TextView instructionView = (TextView) row.findViewById(R.id.instructions_text);
            ImageView imageView = (ImageView) row.findViewById(R.id.imageView);

            // Reads the fragment's list, the same one passed to the adapter, so position n is the
            // nth instruction added above.
            InstructionItem item = instructions.get(position);

            int iconRes = item.getIconRes();
            int textRes = item.getTextRes();

            imageView.setImageResource(iconRes);
            instructionView.setText(textRes);

            return row;
        }
    }
}
