/*
 * Shows a prepared layout's print settings and sends it to the printer. onCreate loads the layout
 * from the intent extras or saved state and fills the detail rows, image and button label. A
 * button click saves the layout id and asks the printer for its system information. It stops if
 * the printer is unreachable or not idle. Purchased layouts are streamed. Other layouts are
 * printed directly on printers at version "1.1.0" or later. Older printers download a slice file
 * and print it, or start a slicer job when no usable download URI comes back. Each successful path
 * opens a status screen and closes this one.
 */
package com.quadanor.mobile.activity.printing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quadanor.api.ThingiverseClient;
import com.quadanor.api.model.Layout;
import com.quadanor.api.printing.PrinterClient;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.LayoutSliceStatus;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.api.printing.model.RPCResponseHolder;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.PrinterRegistry;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.BaseActivity;

import java.io.File;

public class PrintThingLayoutActivity extends BaseActivity {
    private static final String LOG_TAG = PrintThingLayoutActivity.class
            .getSimpleName();

    /**
     * Used only to fetch the slice download URI for printers older than "1.1.0".
     */
    ThingiverseClient layoutFetcher;
    /**
     * Loaded in onCreate and saved in onSaveInstanceState. The click handler and startSlicerJob
     * both read it.
     */
    Layout layout;
    private PrinterClient printerClient;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both sources use the key EXTRA_LAYOUT, so the starting intent must carry a Layout under
        // that key.
        Bundle extras = savedInstanceState == null ? getIntent().getExtras()
                : savedInstanceState;
        layout = extras.getParcelable("EXTRA_LAYOUT");
        layoutFetcher = ((QuadaNorMobileApp) this.getApplication())
                .getThingiverseClient();
        printerClient = ((QuadaNorMobileApp) this.getApplication()).getPrinterClient();
        // Opens the printer's session for the print, unless it is open already.
        printerClient.start();

        setContentView(R.layout.activity_print_thing_info_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        String title = layout.getName();
        // Same title rule as the file screen: a 30-character name shows as its first 18 characters
        // plus "...".
        if (title == null) {
            title = getString(R.string.layout_detail);
        } else if (title.length() > 18) {
            title = title.substring(0, 18) + "...";
        }
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        findViewById(R.id.imageview_rafts).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(PrintThingLayoutActivity.this,
                                InfoRaftsActivity.class);
                        startActivity(i);
                    }
                });
        findViewById(R.id.imageview_supports).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(PrintThingLayoutActivity.this,
                                InfoSupportsActivity.class);
                        startActivity(i);
                    }
                });

        ((TextView) findViewById(R.id.layout_name)).setText(layout.getName());
        ImageView imageView = (ImageView) findViewById(R.id.thing_image);
        if (layout.getImageHolder() != null
                && layout.getImageHolder().getLargeImageURL() != null) {
            Ion.with(imageView).placeholder(R.drawable.bg_thing_large)
                    .load(layout.getImageHolder().getLargeImageURL());
        } else {
            imageView.setImageResource(R.drawable.bg_thing_large);
        }
        ((TextView) findViewById(R.id.supports)).setText(layout
                .getSupportsText());
        ((TextView) findViewById(R.id.rafts)).setText(layout.getRaftsText());
        ((TextView) findViewById(R.id.infill)).setText(layout.getInfillText());
        ((TextView) findViewById(R.id.shells)).setText(layout.getShellsText());
        ((TextView) findViewById(R.id.layer_height)).setText(layout
                .getLayerHeightText());
        ((TextView) findViewById(R.id.temperature)).setText(layout
                .getTempText());
        ((TextView) findViewById(R.id.print_time)).setText(layout
                .getPrintingTimeText());
        ((TextView) findViewById(R.id.print_mass)).setText(layout
                .getPrintMassText());

        button = (Button) findViewById(R.id.button);
        // Only the label depends on the slice file id: for example, 42 gives send_to_printer,
        // while 0 or a negative id gives slice_to_printer. The click handler never reads this id.
        button.setText(getString(layout.getS3SliceFileId() > 0 ? R.string.send_to_printer
                : R.string.slice_to_printer));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The id is saved and the flag is set before the printer is contacted, so both
                // stay in place even if the request below fails.
                saveLayoutId(layout);
                printerClient.setFetchJobIDForSlice(true);

                // Asynchronous; every later step runs inside this callback once the printer
                // answers or the request fails.
                printerClient.sendGetSystemInformationCommandWithCallback(
                        new FutureCallback<RPCResponseHolder>() {
                            @Override
                            public void onCompleted(Exception e,
                                    RPCResponseHolder result) {
                                // A missing response is handled like an error: the user is told
                                // the printer cannot be reached.
                                if (e != null || result == null) {
                                    Toast.makeText(
                                            PrintThingLayoutActivity.this,
                                            getString(R.string.printer_not_reachable),
                                            Toast.LENGTH_LONG).show();
                                    hideProgress();
                                    return;
                                }

                                // The response payload is cast to a system notification, and the
                                // client checks the configuration before the status is examined.
                                PrinterSystemNotification printerSystemNotification = (PrinterSystemNotification) result
                                        .printerResponse;
                                printerClient
                                        .checkPrinterConfiguration(printerSystemNotification);

                                // Any status other than kIdle stops the print here.
                                if (printerSystemNotification
                                        .getPrinterStatus() != Printer.PrinterStatus.kIdle) {
                                    Toast.makeText(
                                            PrintThingLayoutActivity.this,
                                            getString(R.string.printer_busy),
                                            Toast.LENGTH_LONG).show();
                                    hideProgress();
                                    return;
                                }
                                // Purchased layouts are streamed and recorded with true as the
                                // last argument; the other paths record with false.
                                if (layout.isPurchased()) {
                                    printerClient.printStreamedLayout(layout);
                                    PrinterRegistry.recordPrint(layout,
                                            printerClient.getPrinter(), true);
                                    hideProgress();
                                    Intent intent = new Intent(
                                            PrintThingLayoutActivity.this,
                                            PrinterStatusActivity.class);
                                    startActivity(intent);
                                    finish();

                                } else {
                                    // The version comes from PrinterManager's default printer
                                    // rather than from printerClient. It is compared as a string,
                                    // so "1.1.0" and "2.0.0" print directly, while "1.0.9" goes on
                                    // to the download path.
                                    if (PrinterManager.getInstance()
                                            .getDefaultPrinter().getApiVersion()
                                            .compareTo("1.1.0") >= 0) {
                                        printerClient.printLayout(layout);
                                        PrinterRegistry.recordPrint(
                                                layout,
                                                printerClient.getPrinter(),
                                                false);
                                        hideProgress();
                                        Intent intent = new Intent(
                                                PrintThingLayoutActivity.this,
                                                PrinterStatusActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        // Older printers need the slice file itself, so its
                                        // download URI is requested first.
                                        layoutFetcher
                                                .getSliceDownloadUri(
                                                        layout,
                                                        new FutureCallback<Uri>() {

                                                            @Override
                                                            public void onCompleted(
                                                                    Exception e,
                                                                    Uri uri) {
                                                                Log.i(LOG_TAG,
                                                                        "got URL '"
                                                                                + uri
                                                                                + "'");
                                                                // A failed request ends the attempt with a toast;
                                                                // the slicer is not tried.
                                                                if (e != null) {
                                                                    Toast.makeText(
                                                                            PrintThingLayoutActivity.this,
                                                                            getString(R.string.slice_get_error),
                                                                            Toast.LENGTH_LONG)
                                                                            .show();
                                                                    hideProgress();
                                                                } else if (uri == null
                                                                        || uri.getLastPathSegment() == null
                                                                        || !uri.isAbsolute()) {
                                                                    startSlicerJob();
                                                                } else {
                                                                    // The file is named after the URI's last path
                                                                    // segment inside the app's files directory, so URIs
                                                                    // ending in the same segment share one path.
                                                                    File destination = new File(
                                                                            getFilesDir(),
                                                                            uri.getLastPathSegment());
                                                                    // Ion downloads the URI into that file, and the
                                                                    // callback receives either the written file or an
                                                                    // exception.
                                                                    Ion
                                                                            .with(PrintThingLayoutActivity.this)
                                                                            .load(uri.toString())
                                                                            .write(destination)
                                                                            .setCallback(new FutureCallback<File>() {

                                                                                @Override
                                                                                public void onCompleted(
                                                                                        Exception e,
                                                                                        File result) {
                                                                                    Log.i(LOG_TAG,
                                                                                            "e: "
                                                                                                    + e
                                                                                                    + ", "
                                                                                                    + result);
                                                                                    // A missing file without an exception counts as a
                                                                                    // download failure too.
                                                                                    if (e != null
                                                                                            || result == null) {
                                                                                        Toast.makeText(
                                                                                                PrintThingLayoutActivity.this,
                                                                                                getString(R.string.slice_get_error),
                                                                                                Toast.LENGTH_LONG)
                                                                                                .show();
                                                                                        hideProgress();
                                                                                    } else {
                                                                                        // Sends the downloaded file to the printer; the
                                                                                        // callback reports success as a Boolean.
                                                                                        printerClient
                                                                                                .printFile(
                                                                                                        result,
                                                                                                        new FutureCallback<Boolean>() {

                                                                                                            @Override
                                                                                                            public void onCompleted(
                                                                                                                    Exception e,
                                                                                                                    Boolean result) {
                                                                                                                Log.i(LOG_TAG,
                                                                                                                        "printFile done e: "
                                                                                                                                + e
                                                                                                                                + ", "
                                                                                                                                + result);
                                                                                                                hideProgress();
                                                                                                                // Both an exception and a false result show the send
                                                                                                                // error and keep this screen open.
                                                                                                                if (e != null
                                                                                                                        || !result) {
                                                                                                                    Toast.makeText(
                                                                                                                            PrintThingLayoutActivity.this,
                                                                                                                            getString(R.string.slice_send_error),
                                                                                                                            Toast.LENGTH_LONG)
                                                                                                                            .show();

                                                                                                                } else {
                                                                                                                    Intent intent = new Intent(
                                                                                                                            PrintThingLayoutActivity.this,
                                                                                                                            PrinterStatusActivity.class);
                                                                                                                    startActivity(intent);
                                                                                                                    finish();
                                                                                                                }
                                                                                                            }
                                                                                                        });
                                                                                    }
                                                                                }

                                                                            });
                                                                }
                                                            }
                                                        });
                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * Stores only one id: each call replaces the previous value under PREF_KEY_LAYOUT_ID. apply()
     * writes to disk asynchronously.
     */
    public void saveLayoutId(Layout layout) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putLong("PREF_KEY_LAYOUT_ID", layout.getId());
        editor.apply();
    }

    /**
     * Shows the cancel-slice dialog. Confirming cancels the running
     * slice and retries startSlicerJob, which shows the dialog again if the slicer is still busy.
     */
    private void showCancelSliceDialog() {

        View dialogView = View.inflate(this,
                R.layout.dialog_confirm_cancel_slice, null);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton(getString(R.string.cancel_slice),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                ((QuadaNorMobileApp) PrintThingLayoutActivity.this
                                        .getApplication()).getSlicer()
                                        .cancel();
                                PrintThingLayoutActivity.this.startSlicerJob();
                            }
                        })
                .setNegativeButton(getString(R.string.keep_slicing), null)
                .create();
        alertDialog.show();
    }

    /**
     * Reached only when no usable download URI exists. If the slicer reports it is unavailable,
     * the cancel-slice dialog is shown instead of starting.
     */
    private void startSlicerJob() {
        if (!((QuadaNorMobileApp) this.getApplication())
                .getSlicer().isSlicerAvailable()) {
            showCancelSliceDialog();
            hideProgress();
            return;
        }

        ((QuadaNorMobileApp) this.getApplication())
                .getSlicer().startSlicingWithLayoutId((int) layout.getId(),
                        new FutureCallback<LayoutSliceStatus>() {
                            @Override
                            public void onCompleted(Exception e,
                                    LayoutSliceStatus result) {
                                Log.d(LOG_TAG, "slicer.start.onCompleted: " + e
                                        + ", " + result);
                                // On failure the toast is shown and this screen stays open. On
                                // success the slicer status screen replaces it.
                                if (e != null) {
                                    Toast.makeText(PrintThingLayoutActivity.this,
                                            getString(R.string.slice_create_error),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Intent intent = new Intent(
                                            PrintThingLayoutActivity.this,
                                            LayoutSlicerStatusActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                                hideProgress();
                            }
                        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key onCreate reads, so a recreated activity gets the layout back
        // from its saved state.
        outState.putParcelable("EXTRA_LAYOUT", layout);
    }

    @Override
    public String getScreenTitle() {
        return "PrintThingLayout";
    }

    private void hideProgress() {
    }
}
