/*
 * Shows a print error and reports it to analytics. Both notification types pass their error
 * message to showError, which writes it on screen and sends a "Print Error" event. Camera frames
 * from the base class update the image view when they are non-null. The views are cached in
 * onCreateView.
 */
package com.quadanor.mobile.fragment.notification;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintErrorFragment extends PrinterStatusFragment {

    public static final String TAG = "PrintErrorFragment";

    private TextView errorTextView;
    private ImageView cameraView;


    /**
     * A null bitmap leaves the earlier frame visible.
     */
    @Override
    protected void showCameraBitmap(Bitmap bitmap, Exception e) {
        if (bitmap != null) {
            cameraView.setImageBitmap(bitmap);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_printer_error, null);
        cameraView = (ImageView) v.findViewById(R.id.cameraImageView);
        errorTextView = (TextView) v.findViewById(R.id.error_textview);
        return v;
    }

    @Override
    protected void onSystemNotification(PrinterSystemNotification notification) {
        String errorMessage = notification.getErrorMessage();
        showError(errorMessage);
    }

    @Override
    protected void onStateNotification(PrinterStateNotification notification) {
        String errorMessage = notification.getErrorMessage();
        showError(errorMessage);
    }

    /**
     * The event is tracked even if the JSON put fails. In that case the properties object may lack
     * the message. The key is the text of the message string resource.
     */
    private void showError(String errorMessage) {
        errorTextView.setText(errorMessage);
        JSONObject properties = new JSONObject();
        try {
            properties.put(getString(R.string.message), errorMessage);
        } catch (JSONException e) {
            Log.d(TAG, getString(R.string.json_object_put_exception));
            e.printStackTrace();
        }
        Analytics.getInstance().trackEvent(getContext(), "Print Error", properties);
    }


}
