package com.quadanor.mobile.activity.printing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadanor.api.printing.LayoutSlicer;
import com.quadanor.api.printing.LayoutSlicer.LayoutSlicerListener;
import com.quadanor.api.printing.model.LayoutSliceStatus;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.BaseActivity;

/**
 *
 *
 * Responsible for displaying the progress of the Slicing of a model.
 *
 * The three stages are as follows:
 *
 * 1. Preparing File
 * 2. Slicing File
 * 3. Sending to Printer
 *
 */
public class LayoutSlicerStatusActivity extends BaseActivity implements LayoutSlicerListener {

    private static final String LOG_TAG = LayoutSlicerStatusActivity.class.getSimpleName();
    private LayoutSlicer layoutSlicer;
    private Printer printer;
    private TextView percentView;
    private ProgressBar progressBar;
    private TextView percentSymbolView;
    private BroadcastReceiver statusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the layoutSlicer immediately
        layoutSlicer = ((QuadaNorMobileApp) getApplication()).getSliceWorkflow().getLayoutSlicer();

        Bundle extras;
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
        }
        else {
            extras = savedInstanceState;
        }
        // The printer always comes from the default printer; the extras above are not read.
        printer = ((QuadaNorMobileApp) getApplication()).getPrinterList().getDefaultPrinter();

        setContentView(R.layout.activity_layout_slicer_status);

        //start the animation
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // The layout's image must be an AnimationDrawable or this cast fails.
        AnimationDrawable spinner = (AnimationDrawable) imageView.getDrawable();
        spinner.start();

        // Filament and pause actions stay disabled while slicing; only cancel is usable.
        findViewById(R.id.btn_printing_filament).setEnabled(false);
        findViewById(R.id.btn_printing_pause).setEnabled(false);

        // slicing code
        percentView = (TextView) findViewById(R.id.slice_percent);
        progressBar = (ProgressBar) findViewById(R.id.progressBarSlicer);
        percentSymbolView = (TextView) findViewById(R.id.slice_percentage_symbol);

        //handle the case when we come back to the screen
        //after already starting the slicing to avoid default to zero
        //behavior if this is called
        if(layoutSlicer == null || layoutSlicer.getLatestStatus() == null){
            progressBar.setProgress(0);
        }
        //else we are not in idle state and should show the progress
        else {

            // Status text is expected as "slice N", for example "slice 42"; characters after the
            // six-character prefix are parsed as the percentage.
            final String statusText = layoutSlicer.getLatestStatus().status;

            //make sure we have parseable data
            if (statusText != null && statusText.contains("slice ") && statusText.length() > 6) {
                // A non-numeric suffix after "slice " throws NumberFormatException.
                int percent = Integer.parseInt(statusText.substring(6));
                // Clamped to at least 1, so slicing that has started never shows 0 percent; "slice
                // 0" displays as 1.
                percent = Math.max(percent, 1);
                percentView.setText(getString(R.string.progress_value, percent));
                progressBar.setProgress(percent);
                percentSymbolView.setText(getString(R.string.percent_sign));
            }
            else {
                // Any other status text is shown inside the preparing-file message with the bar at
                // zero.
                percentView.setText(getString(R.string.preparing_file, layoutSlicer.getLatestStatus().status));
                progressBar.setProgress(0);
                percentSymbolView.setText("");
            }
        }

        // The print-started broadcast ends slicing progress and hands over to the printer status
        // screen.
        statusReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent statusReceiverIntent) {
                //start the status status activity when we get the print started event
                Intent startStatusIntent = new Intent(LayoutSlicerStatusActivity.this, PrinterStatusActivity.class);
                startActivity(startStatusIntent);
                finish();
            }

        };

        //cancel slice workflow
        findViewById(R.id.btn_printing_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((QuadaNorMobileApp) getApplication()).getSliceWorkflow().cancel();
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Listener and receiver are registered in onResume and removed here, so updates reach only
        // a visible screen.
        if (layoutSlicer != null) {
            layoutSlicer.removeListener(this);
        }

        //stop listening to the notifications
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (layoutSlicer != null) {
             layoutSlicer.addListener(this);
         }

        //start listening to the notifications
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(statusReceiver, new IntentFilter("com.quadanor.api.BROADCAST_PRINT_STARTED"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.printer_status, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLayoutSliceComplete(Exception error, Uri sliceUri) {

        Log.v(LOG_TAG, "onLayoutSliceComplete: " + error + ", sliceUrl");
        // Once slicing completes, the file is being sent, or on an error the slice has failed; the
        // bar is reset with no percent sign.
        percentView.setText(error != null ? R.string.slice_get_error : R.string.sending_to_printer);
        progressBar.setProgress(0);
        percentSymbolView.setText("");
    }

    @Override
    public void onLayoutSliceStatusUpdated(LayoutSliceStatus status) {
        Log.v(LOG_TAG, "onLayoutSliceStatusUpdated " + status);
        // Reads the slicer's latest status instead of the status argument, so it matches what
        // onCreate shows on return.
        final String statusText = layoutSlicer.getLatestStatus().status;

        //make sure we have parseable data
        if (statusText != null && statusText.contains("slice ") && statusText.length() > 6) {
            // Same "slice N" parsing as in onCreate, with the same minimum of 1 percent.
            int percent = Integer.parseInt(statusText.substring(6));
            percent = Math.max(percent, 1);
            percentView.setText(getString(R.string.progress_value, percent));
            progressBar.setProgress(percent);
            percentSymbolView.setText(R.string.percent_sign);
        }
        else {
            percentView.setText(getString(R.string.preparing_file, statusText));
            progressBar.setProgress(0);
            percentSymbolView.setText("");
        }
    }

    @Override
    public String getScreenTitle() {
        return "LayoutSlicerStatus";
    }

}
