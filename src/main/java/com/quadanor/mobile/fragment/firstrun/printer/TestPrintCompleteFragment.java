/*
 * Shows the finished test print through the printer's camera. Creating the view asks the active
 * client to start the camera, unless the manager reports it is already running. Each non-null
 * frame passed to showCameraBitmap replaces the shown image. The Next button sends the continue
 * command, and state and system notifications are ignored.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;
import com.quadanor.mobile.fragment.notification.PrinterStatusFragment;

public class TestPrintCompleteFragment extends PrinterStatusFragment
{
    private ImageView cameraImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_test_print_complete, container, false);

        // Needed for onCreateOptionsMenu below to be called for this fragment.
        setHasOptionsMenu(true);

        view.findViewById(R.id.next_button).setOnClickListener(nextClickListener);

        cameraImageView = (ImageView) view.findViewById(R.id.cameraImageView);

        startListening();

        Analytics.getInstance().trackEvent(getActivity(), "FRE Test Print Completed", null);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added earlier, so only the base menu's items show.
        menu.clear();
        inflater.inflate(R.menu.main_base, menu);
    }

    @Override
    protected void onSystemNotification(PrinterSystemNotification notification) {}

    @Override
    protected void onStateNotification(PrinterStateNotification notification) {}

    @Override
    protected void showCameraBitmap(final Bitmap image, Exception e)
    {
        // A null image leaves the previous frame on screen, whatever exception came with it.
        if(image != null)
        {
            cameraImageView.setImageBitmap(image);
        }
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(v.getId() == R.id.next_button)
                PrinterManager.getInstance().getActivePrinterClient().sendContinueProcessCommand();
        }
    };

    public void startListening()
    {
        // Checking first avoids a second start request when the manager already reports the camera
        // as running.
        if(!PrinterManager.getInstance().getCameraRunning())
            PrinterManager.getInstance().getActivePrinterClient().sendRequestCameraStart();
    }
}
