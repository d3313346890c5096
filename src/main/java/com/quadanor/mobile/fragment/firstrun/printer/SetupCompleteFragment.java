/*
 * Shows the final setup screen and reacts to the printer's progress reports. On creation it picks
 * a picture from the default printer's machine type string, with a fallback image for unknown
 * types. System notifications delivered through the parent status fragment switch the title, text
 * and button label between a firmware-available state and an up-to-date state. The main button
 * tells the active client to continue and completes the session's setup when that client is the
 * encrypted kind. It then closes the activity with an OK result. A second button opens an account
 * web page through a view intent.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanor.api.printing.EncryptedPrinterClient;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterResponse;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;
import com.quadanor.mobile.fragment.notification.PrinterStatusFragment;

public class SetupCompleteFragment extends PrinterStatusFragment
{
    private TextView titleTextView;
    private TextView infoTextView;
    private Button nextButton;
    private ImageView botImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_setup_complete, container, false);

        titleTextView = (TextView) view.findViewById(R.id.titleText);
        infoTextView = (TextView) view.findViewById(R.id.infoText);
        botImageView = (ImageView) view.findViewById(R.id.botImageView);
        nextButton = (Button) view.findViewById(R.id.next_button);

        // Declared outside the try so the catch can include it in the log. It is still null there
        // if the lookup itself threw.
        Printer printer = null;
        try {
            printer = PrinterManager.getInstance().getDefaultPrinter();

            if (printer != null) {
                // The first case has its own picture, and each other named case shares one of two
                // pictures. Any unmatched string uses the same picture as the second case.
                switch (printer.getMachineType())
                {
                    case "QuadaNor Replicator Z18":
                        botImageView.setImageDrawable(getResources().getDrawable(R.drawable.firmware_update_replicator_z18));
                        break;
                    case "QuadaNor Replicator+":
                        botImageView.setImageDrawable(getResources().getDrawable(R.drawable.firmware_update_replicator_plus));
                        break;
                    case "QuadaNor Replicator Mini+":
                        botImageView.setImageDrawable(getResources().getDrawable(R.drawable.firmware_update_replicator_mini_plus));
                        break;
                    case "QuadaNor Replicator":
                        botImageView.setImageDrawable(getResources().getDrawable(R.drawable.firmware_update_replicator_plus));
                        break;
                    case "QuadaNor Replicator Mini":
                        botImageView.setImageDrawable(getResources().getDrawable(R.drawable.firmware_update_replicator_mini_plus));
                        break;
                    default:
                        botImageView.setImageDrawable(getResources().getDrawable(R.drawable.firmware_update_replicator_plus));
                        break;
                }
            }
        }
        catch (NullPointerException e) {
            Log.e(TAG, "Exception trying to get printer details :>" + printer);
        }

        // One listener serves both buttons and branches on the clicked view's id.
        view.findViewById(R.id.next_button).setOnClickListener(clickListener);
        view.findViewById(R.id.maker_care_registration).setOnClickListener(clickListener);
        return view;
    }

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int viewId = view.getId();
            if(viewId == R.id.next_button)
            {
                // Continue is sent first, whatever kind of client is active. Only the encrypted
                // client also completes the session below.
                PrinterManager.getInstance().getActivePrinterClient().sendContinueProcessCommand();
                if(PrinterManager.getInstance().getActivePrinterClient() instanceof EncryptedPrinterClient)
                {
                    // The Wi-Fi manager comes from the application context and is handed to the
                    // session's completion step.
                    WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    SetupSession.getInstance().completeSetup(wifiManager);
                }
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            else if(viewId == R.id.maker_care_registration)
            {
                Uri uri = Uri.parse("https://accounts.printvendor.example/devices");

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Opens the page in whatever app handles a view intent for this URI.
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onStateNotification(PrinterStateNotification notification) {}

    @Override
    protected void showCameraBitmap(final Bitmap image, Exception e) {}

    @Override
    protected  void onSystemNotification(PrinterSystemNotification notification)
    {
        // A null notification, a null current process, or a step other than the two below all
        // leave the screen unchanged.
        if(notification != null)
        {
            PrinterResponse.Process process = notification.getCurrentProcess();
            if (process != null) {
                switch (process.step) {
                    case "firmware_updates_checked":
                        titleTextView.setText(R.string.title_firmware_available);
                        infoTextView.setText(R.string.info_firmware_available);
                        nextButton.setText(R.string.update_firmware);
                        break;

                    case "setup_complete":
                        titleTextView.setText(R.string.title_firmware_uptodate);
                        infoTextView.setText(R.string.info_firmware_uptodate);
                        nextButton.setText(R.string.done);
                        break;
                }
            }
        }
    }
}
