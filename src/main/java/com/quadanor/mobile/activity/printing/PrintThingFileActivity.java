/*
 * Lets the user choose rafts and supports for one file and start printing it. onCreate loads the
 * file from the intent extras, or from saved state after recreation, then fills the toolbar, image
 * and switches. The print button picks a path from the connected printer's API version. From 2.5
 * the file is sliced on the device and the result is sent to the printer. Below 2.5 a layout is
 * created remotely, and is then printed directly or given to the slicer, depending on the
 * printer's version string. While the screen is resumed, a local "print started" broadcast
 * replaces it with the printer status screen.
 */
package com.quadanor.mobile.activity.printing;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quadanor.api.ThingiverseClient;
import com.quadanor.api.model.Layout;
import com.quadanor.api.model.ThingFile;
import com.quadanor.api.printing.PrinterClient;
import com.quadanor.api.printing.SlicerManager;
import com.quadanor.api.printing.model.LayoutSliceStatus;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.PrinterRegistry;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.BaseActivity;

public class PrintThingFileActivity extends BaseActivity {
    private static final String LOG_TAG = PrintThingFileActivity.class
            .getSimpleName();

    /**
     * Used only on the pre-2.5 path, where it creates a layout from the file and the chosen
     * options.
     */
    ThingiverseClient layoutFetcher;
    /**
     * Registered in onResume and unregistered in onPause, so it reacts only while this screen is
     * in the foreground.
     */
    private BroadcastReceiver statusReceiver;
    ThingFile thingFile;
    Switch raftsSwitch;
    private FrameLayout progressBarHolder;
    private PrinterClient printerClient;
    /**
     * Null until the layout-creation callback stores the created layout; startSlicerJob reads its
     * id, so it must be set before that call.
     */
    private Layout layout;
    /**
     * Hidden when a print starts and shown again by hideProgress on every failure path, so no
     * second request can be started from it meanwhile.
     */
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both sources use the key EXTRA_FILE, which onSaveInstanceState writes, so the starting
        // intent must carry a ThingFile under that key.
        Bundle extras = savedInstanceState == null ? getIntent().getExtras()
                : savedInstanceState;
        thingFile = extras.getParcelable("EXTRA_FILE");
        Log.d(LOG_TAG, thingFile.toString());
        layoutFetcher = ((QuadaNorMobileApp) this.getApplication())
                .getThingiverseClient();
        printerClient = ((QuadaNorMobileApp) this.getApplication()).getPrinterClient();
        // Opens the printer's session for the print, unless it is open already.
        printerClient.start();

        setContentView(R.layout.activity_print_thing_info_file);
        this.progressBarHolder = ((FrameLayout) findViewById(R.id.progressBarHolderFL));
        this.progressBarHolder.setVisibility(View.INVISIBLE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        String title = thingFile.getName();
        // A missing name falls back to a string resource. Longer names are cut: a 25-character
        // name becomes its first 18 characters plus "...", 21 in all. A name of exactly 18
        // characters is kept whole.
        if (title == null) {
            title = getString(R.string.layout_detail);
        } else if (title.length() > 18) {
            title = title.substring(0, 18) + "...";
        }
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The broadcast's contents are ignored. Any intent matching the filter registered in
        // onResume opens the status screen and closes this one.
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent i = new Intent(PrintThingFileActivity.this,
                        PrinterStatusActivity.class);
                startActivity(i);
                finish();
            }
        };
        raftsSwitch = (Switch) findViewById(R.id.switch_rafts);
        findViewById(R.id.imageview_rafts).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(PrintThingFileActivity.this,
                                InfoRaftsActivity.class);
                        startActivity(i);
                    }
                });
        findViewById(R.id.imageview_supports).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(PrintThingFileActivity.this,
                                InfoSupportsActivity.class);
                        startActivity(i);
                    }
                });

        ImageView imageView = (ImageView) findViewById(R.id.thing_image);
        // Ion loads the image asynchronously and shows the placeholder until it arrives. Without a
        // URL, only the static background is set.
        if (thingFile.getImageHolder() != null
                && thingFile.getImageHolder().getLargeImageURL() != null) {
            Ion.with(imageView).placeholder(R.drawable.bg_thing_large)
                    .load(thingFile.getImageHolder().getLargeImageURL());
        } else {
            imageView.setImageResource(R.drawable.bg_thing_large);
        }
        TextView titleText = ((TextView) findViewById(R.id.titleTextView));
        titleText.setText(thingFile.getName());
        // Rafts start on. For the printer types checked below the switch is disabled but stays
        // checked, so a click still passes rafts as true.
        raftsSwitch.setChecked(true);

        // check the connected printer and disable rafts if
        // it's a Replicator Mini
        Printer printer = printerClient.getPrinter();
        // With no printer connected, the switch stays enabled and the type check is skipped.
        if (printer != null) {
            if (printer.getMachineType().equals(
                    Printer.PrinterTypeID.kReplicatorMini.toString())
                    || printer.getMachineType()
                            .equals(Printer.PrinterTypeID.kReplicatorMini2
                                    .toString())) {
                raftsSwitch.setEnabled(false);
            }
        }

        button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.INVISIBLE);
                progressBarHolder.setVisibility(View.VISIBLE);

                // The supports switch is looked up at click time rather than kept in a field, and
                // its state is read as it stands.
                boolean supports = ((Switch) findViewById(R.id.switch_supports))
                        .isChecked();
                boolean rafts = raftsSwitch.isChecked();

                // printer API 2.5 and newer: slice the file through SlicerManager
                if (printerClient.getPrinter().getApiVersionFloat() >= 2.5) {
                    startSlicing(rafts, supports);
                } else {
                    // The remote call receives the file, both options and the printer's machine
                    // id. Its callback gets either an exception or the new layout.
                    layoutFetcher.createLayout(thingFile, rafts, supports,
                            printerClient.getPrinter().getMachineThingiverseId(),
                            new FutureCallback<Layout>() {
                                @Override
                                public void onCompleted(Exception e, Layout layout) {
                                    // A null layout without an exception is treated as the same
                                    // failure.
                                    if (e != null || layout == null) {
                                        Toast.makeText(PrintThingFileActivity.this,
                                                getString(R.string.layout_create_error),
                                                Toast.LENGTH_LONG).show();
                                        hideProgress();
                                    } else {
                                        // Passes false as the last argument, as
                                        // PrintThingLayoutActivity does for layouts that are not
                                        // purchased.
                                        PrinterRegistry.recordPrint(
                                                layout, printer, false);
                                        // printers from API 1.1.0 on print
                                        // the layout directly, older ones
                                        // need a slicing job first
                                        if (printer.getApiVersion().compareTo(
                                                "1.1.0") >= 0) {
                                            // The layout id is saved and the fetch-job-id flag is
                                            // set right after printLayout, the same two steps
                                            // PrintThingLayoutActivity takes before contacting the
                                            // printer.
                                            printerClient.printLayout(layout);
                                            saveLayoutId(layout);
                                            printerClient
                                                    .setFetchJobIDForSlice(true);
                                            hideProgress();
                                            // The layout is kept on the activity because
                                            // startSlicerJob reads its id when it starts the
                                            // slicer.
                                            PrintThingFileActivity.this.layout = layout;
                                            Intent intent = new Intent(
                                                    PrintThingFileActivity.this,
                                                    PrinterStatusActivity.class);
                                            startActivity(intent);
                                            finish();

                                        } else {
                                            // Reached only for versions below "1.1.0" by string
                                            // comparison; for example, "1.0.9" lands here and
                                            // "2.0.0" takes the branch above.
                                            Log.i(LOG_TAG, "got layout "
                                                    + layout);
                                            PrintThingFileActivity.this.layout = layout;
                                            // On success startSlicerJob opens the slicer status
                                            // screen. If the slicer is busy, the cancel-slice
                                            // dialog appears instead.
                                            startSlicerJob();
                                        }
                                    }
                                }

                            });
                }
            }
        });

    }

    /**
     * Stores only one id: each call replaces the previous value under PREF_KEY_LAYOUT_ID. apply()
     * writes to disk asynchronously.
     */
    public void saveLayoutId(Layout layout) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext())
                .edit();
        editor.putLong("PREF_KEY_LAYOUT_ID", layout.getId());
        editor.apply();
    }

    /**
     * Slices the file through SlicerManager and hands the result string to the printer client.
     * Without a file URL, or when slicing fails, nothing is sent: a toast is shown and the print
     * button comes back.
     */
    private void startSlicing(final boolean rafts, final boolean supports) {

        if (thingFile.getFileUrl() != null) {
            SlicerManager manager = new SlicerManager(this.getApplicationContext(),
                    thingFile.getFileUrl());

            // The printer's device-registration type is passed along with the options; the
            // callback receives the sliced result as a string.
            manager.doSlicing(rafts,
                    supports,
                    printerClient.getPrinter().getDevRegType(),
                    new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // Only the exception is checked. On success the result string is used
                            // as is.
                            if (e != null) {
                                Toast.makeText(PrintThingFileActivity.this,
                                        getString(R.string.slice_create_error),
                                        Toast.LENGTH_LONG).show();
                                hideProgress();
                                return;
                            }
                            String cloudSlicedPrint = result.toString();

                            Log.d(LOG_TAG,
                                    "Slicing complete. Now send to the bot: " +
                                            cloudSlicedPrint);
                            ((QuadaNorMobileApp) getApplication())
                                    .getPrinterClient().sendCloudSlicedPrint(
                                            cloudSlicedPrint);
                            // After sending, the screen closes without opening a status screen
                            // itself.
                            progressBarHolder.setVisibility(View.GONE);
                            button.setVisibility(View.VISIBLE);
                            finish();
                        }
                    });
        } else {
            Toast.makeText(getApplicationContext(),
                    "Cannot print this file", Toast.LENGTH_LONG).show();
            hideProgress();
        }

    }

    /**
     * Precondition: layout is set. If the slicer reports it is unavailable, the user is offered to
     * cancel the running slice and the button comes back.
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
                                if (e != null) {
                                    Toast.makeText(PrintThingFileActivity.this,
                                            getString(R.string.slice_create_error),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Intent intent = new Intent(
                                            PrintThingFileActivity.this,
                                            LayoutSlicerStatusActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                                // Runs on both outcomes, including after finish() on success.
                                hideProgress();
                            }
                        });
    }

    /**
     * The positive button cancels the current slice and calls startSlicerJob again, so the check
     * above runs anew. The negative button only dismisses the dialog and leaves the running slice
     * alone.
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
                                ((QuadaNorMobileApp) PrintThingFileActivity.this
                                        .getApplication()).getSlicer()
                                        .cancel();
                                PrintThingFileActivity.this.startSlicerJob();
                            }
                        })
                .setNegativeButton(getString(R.string.keep_slicing), null)
                .create();
        alertDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key onCreate reads, so a recreated activity gets the file back
        // from its saved state.
        outState.putParcelable("EXTRA_FILE", thingFile);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering here keeps the receiver from
        // firing while the screen is paused or finishing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
                new IntentFilter("com.quadanor.api.BROADCAST_PRINT_STARTED"));
    }

    @Override
    public String getScreenTitle() {
        return "PrintThingFile";
    }

    /**
     * Returns the screen to its idle state: spinner gone, print button visible.
     */
    private void hideProgress() {
        progressBarHolder.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
    }
}
