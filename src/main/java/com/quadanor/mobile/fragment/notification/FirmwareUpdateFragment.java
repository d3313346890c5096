/*
 * Tracks a printer firmware update on screen and in analytics. onCreateView binds the views and
 * asks the active printer client to start its camera. Each state or system notification passes its
 * process step to showProcessStep. That method picks a bold header, sets a fixed info text and
 * logs the message as an analytics event. The started flag makes the first download-type step read
 * as "started" and every later one as "downloading".
 */
package com.quadanor.mobile.fragment.notification;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdateFragment extends PrinterStatusFragment {

    public static final String TAG = "FirmwareUpdateFragment";

    private TextView headerView;

    private TextView infoView;

    private ImageView cameraView;

    /**
     * The flag is never reset, so the started message appears at most once per fragment instance.
     */
    private boolean started = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_printer_status_update_firmware, null);

        headerView = (TextView) view.findViewById(R.id.firmware_update_header);
        infoView = (TextView) view.findViewById(R.id.firmware_update_info);
        cameraView = (ImageView) view.findViewById(R.id.cameraImageView);

        // Needs an active printer client, because the call is made without a null check.
        startCamera();

        return view;
    }

    @Override
    protected void onSystemNotification(PrinterSystemNotification systemNotification) {
        Printer.ProcessStep step = systemNotification.getProcessStep();
        showProcessStep(step);
    }

    @Override
    protected void onStateNotification(PrinterStateNotification stateNotification) {
        Printer.ProcessStep step = stateNotification.getProcessStep();
        showProcessStep(step);
    }

    private void showProcessStep(Printer.ProcessStep step) {

        String text;
        // The first kStepRunning or kFirmwareUpdateDownload sets the flag and shows the started
        // text; any later one of either shows the downloading text. Steps without a case of their
        // own fall back to the verifying text.
        switch (step) {
            case kStepRunning:
            case kFirmwareUpdateDownload:
                if(started) {
                    text = getString(R.string.firmware_update_downloading_file);
                } else {
                    started = true;
                    text = getString(R.string.firmware_download_started);
                }
                break;
            case kFirmwareUpdateVerify:
                text = getString(R.string.firmware_update_verifying_file);
                break;
            case kFirmwareUpdateInstalling:
                text = getString(R.string.firmware_update_writing);
                break;
            case kFirmwareUpdateComplete:
                text = getString(R.string.firmware_update_complete);
                break;
            default:
                text = getString(R.string.firmware_update_verifying_file);
                break;
        }

        String headerText = bold(text);

        // Android N added the overload that takes flags and deprecated the one-argument fromHtml,
        // so the older call is used only on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            headerView.setText(Html.fromHtml(headerText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            headerView.setText(Html.fromHtml(headerText));
        }

        infoView.setText(R.string.firmware_update_info);

        // An analytics event is sent on every notification, not only when the step changes. The
        // message key and the event name come from string resources.
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put(getString(R.string.message), text);
        } catch (JSONException e) {
            Log.d(TAG, getString(R.string.json_object_put_exception));
            e.printStackTrace();
        }

        Analytics.getInstance().logEvent(getContext(), getString(R.string.firmware_update_notification), jsonObj);

        Log.d(TAG, text + getString(R.string.colon_separator) + "2131689979");
    }

    private String bold(String inString) {
        return "<b>" + inString + "</b>";
    }

    public void startCamera() {
        PrinterManager.getInstance().getActivePrinterClient().sendRequestCameraStart();
    }

    @Override
    protected void showCameraBitmap(Bitmap stillImage, Exception e) {
        if (stillImage != null) {
            cameraView.setImageBitmap(stillImage);
        }
    }

}
