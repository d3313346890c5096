/*
 * Shows a printer's current step and the controls that go with it. onCreateView takes the active
 * client's latest notification into the `notification` field and shows a connecting panel.
 * onViewCreated then picks a child step screen for the placeholder and sets the cancel, pause and
 * filament buttons from that same field. While resumed, a local broadcast receiver re-reads the
 * latest notification on every status update. A system notification whose status or step differs
 * from the stored one replaces the field and rebuilds the screen. Button clicks become commands on
 * the active printer client, chosen from the stored notification.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadanor.api.printing.PrinterClient;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterNotification;
import com.quadanor.api.printing.model.PrinterResponse;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.printing.PrinterStatusActivity;
import com.quadanor.mobile.fragment.calibration.UtilitiesFragment;
import com.quadanor.mobile.fragment.dialog.CancelPrintDialogFragment;
import com.quadanor.mobile.fragment.notification.AutoConfirmPrinterFragment;
import com.quadanor.mobile.fragment.notification.CancellingFragment;
import com.quadanor.mobile.fragment.notification.ConfirmPrinterFragment;
import com.quadanor.mobile.fragment.notification.FilamentPrepareFragment;
import com.quadanor.mobile.fragment.notification.LoadFilamentFragment;
import com.quadanor.mobile.fragment.notification.PrintCompleteStatusFragment;
import com.quadanor.mobile.fragment.notification.PrinterErrorFragment;
import com.quadanor.mobile.fragment.notification.PrintingProgressFragment;
import com.quadanor.mobile.fragment.notification.ResumingFragment;
import com.quadanor.mobile.fragment.notification.SuspendingFragment;
import com.quadanor.mobile.fragment.notification.UnloadingFilamentStatusFragment;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintingStatusFragment extends Fragment {
    public static final String TAG = "PrintingStatusFragment";

    /**
     * Last notification this fragment accepted, or null. It is set in onCreateView and replaced
     * only by onSystemNotification, and every button helper and the step chooser read it.
     */
    private PrinterNotification notification;
    /**
     * Built in onCreate, registered in onResume and unregistered in onPause, so it only delivers
     * updates while the fragment is resumed.
     */
    protected BroadcastReceiver connectionReceiver;
    /**
     * Row holding the action buttons; createStepFragment shows or hides it through
     * setActionButtonsVisible.
     */
    private LinearLayout actionButtons;
    private TextView pauseButtonTitle;
    private TextView cancelButtonTitle;
    private TextView filamentButtonTitle;
    private ImageView cancelButtonImageView;
    private ImageView filamentButtonImageView;
    private ImageView pauseButtonImageView;
    /**
     * Set to kStepUnloading when a printing status shows the unloading screen. The next paused
     * status then fires the unload-done activity once and overwrites this with the paused step.
     */
    private Printer.ProcessStep lastUnloadStep;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast intent's contents are ignored; each update re-reads the active client's
        // latest notification. Order matters: system notifications win, then state notifications,
        // and only then is a plain connection error checked.
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PrinterNotification notification = PrinterManager.getInstance().getActivePrinterClient().getLatestPrinterNotification();

                if (notification instanceof PrinterSystemNotification) {
                    onSystemNotification((PrinterSystemNotification) notification);
                } else if (notification instanceof PrinterStateNotification) {
                    onStateNotification((PrinterStateNotification) notification);
                } else if (notification != null && notification.isConnectionError()) {
                    updateConnectionStatus(true);
                } else {
                    // A null notification also ends up here and is only logged.
                    Log.e(TAG, "onCreate > FAILED TO DETECT NOTIFICATION TYPE>" + notification);
                }

            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_fre_monitor, null);
        // The host must be an AppCompatActivity, or this cast throws.
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        actionButtons = (LinearLayout) view.findViewById(R.id.action_buttons);
        pauseButtonTitle = (TextView) view.findViewById(R.id.pause_button_title);
        cancelButtonTitle = (TextView) view.findViewById(R.id.cancel_button_title);
        filamentButtonTitle = (TextView) view.findViewById(R.id.filament_button_title);
        cancelButtonImageView = (ImageView) view.findViewById(R.id.cancelButtonImageView);
        filamentButtonImageView = (ImageView) view.findViewById(R.id.filamentButtonImageView);
        pauseButtonImageView = (ImageView) view.findViewById(R.id.pauseButtonImageView);
        // These three button fields are declared further down the class; they must be set here
        // before updateButtons or the click listener uses them.
        pauseButton = view.findViewById(R.id.btn_printing_pause);
        cancelButton = view.findViewById(R.id.btn_printing_cancel);
        filamentButton = view.findViewById(R.id.btn_printing_filament);
        View utilitiesButton = view.findViewById(R.id.btn_printing_utilities);


        // Each of the eight button drawables is loaded and given the same color state list as
        // tint. The returned drawables are not kept, and no view here is handed them directly.
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.btn_pause), android.support.v4.content.ContextCompat.getColorStateList(getActivity(), R.color.btn_color_state_list));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.btn_cancel), android.support.v4.content.ContextCompat.getColorStateList(getActivity(), R.color.btn_color_state_list));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.btn_filament), android.support.v4.content.ContextCompat.getColorStateList(getActivity(), R.color.btn_color_state_list));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.btn_utilities), android.support.v4.content.ContextCompat.getColorStateList(getActivity(), R.color.btn_color_state_list));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.btn_close), android.support.v4.content.ContextCompat.getColorStateList(getActivity(), R.color.btn_color_state_list));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.btn_resume), android.support.v4.content.ContextCompat.getColorStateList(getActivity(), R.color.btn_color_state_list));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.btn_reprint), android.support.v4.content.ContextCompat.getColorStateList(getActivity(), R.color.btn_color_state_list));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.btn_done), android.support.v4.content.ContextCompat.getColorStateList(getActivity(), R.color.btn_color_state_list));

        // connectingView must be assigned before updateConnectionStatus, which looks up its child
        // views.
        connectingView = view.findViewById(R.id.fragment_connecting);
        // Snapshot of the latest notification; onViewCreated builds the first screen from it
        // without waiting for a broadcast.
        notification = PrinterManager.getInstance().getActivePrinterClient().getLatestPrinterNotification();

        // A connection error shows the error text with the dots stopped; anything else, including
        // null, shows the "finding printer" text with the dots animating.
        if (notification != null && notification.isConnectionError()) {
            updateConnectionStatus(true);
        } else {
            updateConnectionStatus(false);
        }
        // The panel is always shown at first; refreshStepScreen hides it only once a step it
        // handles arrives.
        connectingView.setVisibility(View.VISIBLE);

        // All four buttons share one listener, which branches on the view id.
        view.findViewById(R.id.btn_printing_cancel).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.btn_printing_pause).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.btn_printing_filament).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.btn_printing_utilities).setOnClickListener(buttonClickListener);
        // Cancel, pause and filament stay disabled until updateButtons runs on an accepted
        // notification; utilities is always enabled.
        cancelButton.setEnabled(false);
        pauseButton.setEnabled(false);
        filamentButton.setEnabled(false);
        utilitiesButton.setEnabled(true);

        return view;
    }

    private View connectingView;
    private View cancelButton;
    private View pauseButton;
    private View filamentButton;


    /**
     * Fills the connecting panel's title and text. The error branch also stops the animation and
     * logs an analytics event with the message as its one parameter. connectingView must already
     * be set, so this only works after onCreateView.
     */
    public void updateConnectionStatus(boolean error) {
        TextView infoTitle = (TextView) connectingView.findViewById(R.id.infoTitle);
        TextView infoText = (TextView) connectingView.findViewById(R.id.infoText);
        if (error) {
            infoTitle.setText(getString(R.string.connection_error));
            infoText.setText(getString(R.string.unable_to_connect));
            setDotsAnimating(false);
            // If the put fails, the failure is logged and the event is still sent with empty
            // params.
            JSONObject params = new JSONObject();
            try {
                params.put(getString(R.string.message), getString(R.string.unable_to_connect));
            } catch (JSONException e) {
                Log.d(TAG, getString(R.string.json_object_put_exception));
                e.printStackTrace();
            }
            Analytics.getInstance().logEvent(getContext(), getString(R.string.connection_error), params);
        } else {
            infoTitle.setText(getString(R.string.finding_printer));
            infoText.setText(getString(R.string.finding_printer_info));
            setDotsAnimating(true);
        }
    }

    /**
     * Starts or stops all five connection images, the four dots and the cloud, together. Each must
     * hold an AnimationDrawable, or the cast throws.
     */
    public void setDotsAnimating(boolean animating) {
        ImageView dot1 = (ImageView) connectingView.findViewById(R.id.connection_dot_1);
        if (animating) {
            ((AnimationDrawable) dot1.getDrawable()).start();
        } else {
            ((AnimationDrawable) dot1.getDrawable()).stop();
        }
        ImageView dot2 = (ImageView) connectingView.findViewById(R.id.connection_dot_2);
        if (animating) {
            ((AnimationDrawable) dot2.getDrawable()).start();
        } else {
            ((AnimationDrawable) dot2.getDrawable()).stop();
        }
        ImageView cloudImg = (ImageView) connectingView.findViewById(R.id.connection_cloud_image);
        if (animating) {
            ((AnimationDrawable) cloudImg.getDrawable()).start();
        } else {
            ((AnimationDrawable) cloudImg.getDrawable()).stop();
        }
        ImageView dot3 = (ImageView) connectingView.findViewById(R.id.connection_dot_3);
        if (animating) {
            ((AnimationDrawable) dot3.getDrawable()).start();
        } else {
            ((AnimationDrawable) dot3.getDrawable()).stop();
        }
        ImageView dot4 = (ImageView) connectingView.findViewById(R.id.connection_dot_4);
        if (animating) {
            ((AnimationDrawable) dot4.getDrawable()).start();
        } else {
            ((AnimationDrawable) dot4.getDrawable()).stop();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First screen build, based on the snapshot taken in onCreateView.
        refreshStepScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the animation and stops listening while the fragment is not in the foreground.
        // Updates sent in that time are not delivered.
        setDotsAnimating(false);
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The latest notification is handled at once, so a change sent while paused is applied
        // before listening resumes.
        PrinterNotification notification = PrinterManager.getInstance().getActivePrinterClient().getLatestPrinterNotification();
        IntentFilter intentFilter;
        // A PrinterClient gets the plain status-update action; any other client type gets the
        // action ending in "_SSL".
        if (PrinterManager.getInstance().getActivePrinterClient() instanceof PrinterClient) {
            intentFilter = new IntentFilter("com.quadanor.api.BROADCAST_PRINTER_STATUS_UPDATE");
        } else {
            intentFilter = new IntentFilter("com.quadanor.api.BROADCAST_PRINTER_STATUS_UPDATE_SSL");
        }

        if (notification != null) {
            if (notification instanceof PrinterSystemNotification) {
                onSystemNotification((PrinterSystemNotification) notification);
            } else if (notification instanceof PrinterStateNotification) {
                onStateNotification((PrinterStateNotification) notification);
            } else if (!notification.isConnectionError()) {
                Log.e(TAG, "COULDNT IDENTIFY NOTIFICATION TYPE");
            }
        }
        // Registration here is paired with unregistration in onPause(), so the receiver is active only
        // while the fragment is in that state.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionReceiver, intentFilter);
    }

    /**
     * Sends the camera start request only when the manager reports the camera is not running. It
     * is called each time a printing or paused screen is built.
     */
    public void requestCameraStart() {
        if (!PrinterManager.getInstance().getCameraRunning()) {
            PrinterManager.getInstance().getActivePrinterClient().sendRequestCameraStart();
        }
    }

    /**
     * Sets the enabled state, labels and icons of the filament, cancel and pause buttons from the
     * stored notification, which must be non-null; refreshStepScreen checks this before calling.
     * Later steps override earlier ones: clearing the build plate enables filament even when
     * nothing is loadable, and extruding enables cancel even when the process is not cancellable.
     */
    private void updateButtons() {
        PrinterResponse.Process process = notification.getCurrentProcess();
        // With no process, only filament is enabled. The early return leaves the icons and cancel
        // label as they were.
        if (process == null) {
            cancelButton.setEnabled(false);
            pauseButton.setEnabled(false);
            filamentButton.setEnabled(true);
            pauseButtonTitle.setText(getString(R.string.pause));
            return;
        } else if (notification.getProcessStep() == Printer.ProcessStep.kLoadFilamentIntro) {
            cancelButton.setEnabled(false);
            pauseButton.setEnabled(false);
            filamentButton.setEnabled(true);
            pauseButtonTitle.setText(getString(R.string.pause));

            return;
        }
        if (notification.isFilamentLoadable() || notification.isFilamentUnloadable()) {
            filamentButton.setEnabled(true);
        } else {
            filamentButton.setEnabled(false);
        }

        // While the plate is waiting to be cleared, the filament button becomes "start print" with
        // the resume icon; its click sends the build-plate-cleared command.
        if (isClearingBuildPlate()) {
            filamentButton.setEnabled(true);
            filamentButtonImageView.setImageResource(R.drawable.btn_resume);
            filamentButtonTitle.setText(getString(R.string.start_print));
        } else {
            filamentButtonImageView.setImageResource(R.drawable.btn_filament);
            filamentButtonTitle.setText(getString(R.string.filament));
        }
        // Baseline from the process's cancellable flag. The branches below may enable it again or
        // disable it.
        if (process.cancellable) {
            cancelButton.setEnabled(true);
        } else {
            cancelButton.setEnabled(false);
        }
        // The cancel label follows the click handler's three cases: "done" while extruding, "OK"
        // on error or complete, and "cancel" otherwise.
        if (isExtruding()) {
            cancelButtonTitle.setText(getString(R.string.done));
            cancelButtonImageView.setImageResource(R.drawable.btn_done);
            cancelButton.setEnabled(true);
        } else if (isStepErrorOrComplete()) {
            cancelButtonTitle.setText(getString(R.string.alert_ok));
            cancelButtonImageView.setImageResource(R.drawable.btn_done);
            // On error or complete, OK is disabled for error codes 54 and 80. For example, code 54
            // gives a disabled OK and code 12 an enabled one.
            cancelButton.setEnabled(!isIgnorableErrorCode());
        } else {
            cancelButtonTitle.setText(getString(R.string.alert_cancel));
            cancelButtonImageView.setImageResource(R.drawable.btn_cancel);
        }
        // While suspended or suspending, the button reads "resume" and is enabled only if the
        // process says it is resumable.
        if (process.isSuspended() || process.isSuspending()) {
            pauseButtonTitle.setText(getString(R.string.resume));
            pauseButtonImageView.setImageResource(R.drawable.btn_resume);
            if (process.isResumable()) {
                pauseButton.setEnabled(true);
            } else {
                pauseButton.setEnabled(false);
            }
        } else {
            // When not suspended, pause is offered outside busy steps only. A busy step just
            // disables the button and keeps its earlier title and icon.
            if (!isBusyStep()) {
                pauseButtonTitle.setText(getString(R.string.pause));
                pauseButtonImageView.setImageResource(R.drawable.btn_pause);
                pauseButton.setEnabled(true);
            } else {
                pauseButton.setEnabled(false);
            }
        }

    }

    /**
     * Translates each button press into a command for the active client, using the same stored
     * notification that set the button labels.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_printing_cancel:
                    // While extruding, "done" cancels the process by its id if it is cancellable,
                    // otherwise it sends a filament cancel.
                    if (isExtruding()) {
                        if (notification != null) {
                            PrinterResponse.Process process = notification.getCurrentProcess();
                            if (process != null && process.cancellable) {
                                PrinterManager.getInstance().getActivePrinterClient()
                                        .sendCancelCommand(process.id);
                            } else {
                                PrinterManager.getInstance().getActivePrinterClient()
                                        .sendCancelFilament();
                            }
                        }
                    } else if (isStepErrorOrComplete()) {
                        if (notification != null) {
                            // OK sends the matching acknowledgement: the error acknowledgement
                            // with a null argument, or the print-complete acknowledgement.
                            if (notification.getProcessStep() == Printer.ProcessStep.kStepError) {
                                PrinterManager.getInstance().getActivePrinterClient()
                                        .sendAcknowledgeErrorCommand(null);
                            } else if (notification.getProcessStep() == Printer.ProcessStep.kStepPrintComplete) {
                                PrinterManager.getInstance().getActivePrinterClient()
                                        .sendAcknowledgeCompleteCommand();
                            }
                        }
                    } else {
                        // Load and unload filament processes, matched by name ignoring case, are
                        // cancelled at once with id 0. Any other process goes through the
                        // cancel-print dialog first.
                        if(notification != null && notification.getCurrentProcess() != null && (notification.getCurrentProcess().name.equalsIgnoreCase("UnloadFilamentProcess") || notification.getCurrentProcess().name.equalsIgnoreCase("LoadFilamentProcess"))) {
                            PrinterManager.getInstance().getActivePrinterClient().sendCancelCommand(0);
                        } else {
                            new CancelPrintDialogFragment().show(getActivity().getSupportFragmentManager(),
                                    CancelPrintDialogFragment.TAG);
                        }
                    }
                    break;
                case R.id.btn_printing_pause:
                    // Pause and resume are handed to the host activity; in any other host the
                    // press does nothing.
                    if (getActivity() instanceof PrinterStatusActivity) {
                        ((PrinterStatusActivity) getActivity()).togglePause();
                    }
                    break;
                case R.id.btn_printing_filament:
                    // Checks are tried in order: build plate cleared, then load, then unload, then
                    // continue the intro. A notification that is both loadable and unloadable
                    // therefore sends load.
                    if (isClearingBuildPlate()) {
                        PrinterManager.getInstance().getActivePrinterClient()
                                .sendBuildPlateClearedCommand();
                    } else if (notification != null && notification.isFilamentLoadable()) {
                        PrinterManager.getInstance().getActivePrinterClient()
                                .sendLoadFilamentCommand();
                    } else if (notification != null && notification.isFilamentUnloadable()) {
                        PrinterManager.getInstance().getActivePrinterClient()
                                .sendUnloadFilamentCommand();
                    } else if (notification != null && notification.getProcessStep() == Printer.ProcessStep.kLoadFilamentIntro) {
                        PrinterManager.getInstance().getActivePrinterClient().sendContinueProcessCommand();
                        Log.d(TAG, "Continue Process");
                    }
                    break;
                case R.id.btn_printing_utilities:
                    UtilitiesFragment fragment = new UtilitiesFragment();
                    // Replaces the whole fragment container with the utilities screen and adds it
                    // to the back stack, so Back returns here.
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack("null")
                            .commit();
                    break;
            }
        }

    };

    /**
     * Counts as extruding only when the step is extrusion and the printer is not unloading
     * filament, so extrusion during an unload keeps the normal cancel button.
     */
    private boolean isExtruding() {
        return notification != null &&
                notification.getProcessStep() == Printer.ProcessStep.kStepExtrusion &&
                notification.getPrinterStatus() != Printer.PrinterStatus.kUnloadingFilament;
    }

    private boolean isStepErrorOrComplete() {
        return notification != null &&
                (notification.getProcessStep() == Printer.ProcessStep.kStepError ||
                notification.getProcessStep() == Printer.ProcessStep.kStepPrintComplete);
    }

    /**
     * Matches error codes 54 and 80 through list equality on boxed values. The notification must
     * be non-null; the only caller is updateButtons.
     */
    private boolean isIgnorableErrorCode() {
        return Arrays.asList(54, 80).contains(notification.getErrorCode());
    }

    /**
     * The step must be kStepClearBuildPlate and the default printer's API version must be at
     * least 1.1.0.
     *
     * @return True if the printer is waiting for the build plate to be cleared, false otherwise.
     */
    private boolean isClearingBuildPlate() {
        // Returns false when the manager or its default printer is missing. The stored
        // notification is dereferenced without a check, so it must be non-null.
        if (PrinterManager.getInstance() != null && PrinterManager.getInstance().getDefaultPrinter() != null) {
            Printer defaultPrinter = PrinterManager.getInstance().getDefaultPrinter();
            // The version comes from the default printer here, while createStepFragment reads the
            // notification's own apiVersion for the same "1.1.0" check.
            if (notification.getProcessStep() == Printer.ProcessStep.kStepClearBuildPlate && defaultPrinter.getApiVersion().compareTo("1.1.0") >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the steps during which pause cannot be offered; updateButtons uses it only when the
     * process is neither suspended nor suspending.
     */
    private boolean isBusyStep() {
        return (notification != null && (notification.getProcessStep() == Printer.ProcessStep.kStepStartSequence ||
                notification.getProcessStep() == Printer.ProcessStep.kStepSliceQueue ||
                notification.getProcessStep() == Printer.ProcessStep.kStepSlicing ||
                notification.getProcessStep() == Printer.ProcessStep.kStepDownloading ||
                notification.getProcessStep() == Printer.ProcessStep.kStepClearBuildPlate ||
                notification.getProcessStep() == Printer.ProcessStep.kStepCalibrating ||
                notification.getProcessStep() == Printer.ProcessStep.kStepCooling ||
                notification.getProcessStep() == Printer.ProcessStep.kStepPreheating ||
                notification.getProcessStep() == Printer.ProcessStep.kStepPreheatingFilament ||
                notification.getProcessStep() == Printer.ProcessStep.kStepUnloading ||
                notification.getProcessStep() == Printer.ProcessStep.kStepExtrusion ||
                notification.getProcessStep() == Printer.ProcessStep.kStepCleaningUp ||
                notification.getProcessStep() == Printer.ProcessStep.kStepPositionFound ||
                notification.getProcessStep() == Printer.ProcessStep.kStepHoming ||
                notification.getProcessStep() == Printer.ProcessStep.kStepCancelled ||
                notification.getProcessStep() == Printer.ProcessStep.kStepCancelling ||
                notification.getProcessStep() == Printer.ProcessStep.kStepUnSuspending ) ||
                notification.getProcessStep() == Printer.ProcessStep.kLoadFilamentIntro ||
                notification.getProcessStep() == Printer.ProcessStep.kStepError ||
                notification.getProcessStep() == Printer.ProcessStep.kStepPrintComplete);
    }

    private void refreshStepScreen() {
        // Steps excluded here, and any connection error or null notification, leave the current
        // screen and buttons untouched. If the connecting panel is still up, it stays.
        if (notification != null && !notification.isConnectionError() && notification.getProcessStep() != Printer.ProcessStep.kStepCancelling && notification.getProcessStep() != Printer.ProcessStep.kStepDone && notification.getProcessStep() != Printer.ProcessStep.kConfigureHotspot && notification.getProcessStep() != Printer.ProcessStep.kStepCleaningUp && notification.getProcessStep() != Printer.ProcessStep.kMetadone && notification.getProcessStep() != Printer.ProcessStep.kStepStartSequence && notification.getProcessStep() != Printer.ProcessStep.kStepRunning && notification.getProcessStep() != Printer.ProcessStep.kStepEndSequence) {
            // An ethernet-connected Wi-Fi setup step is continued automatically and shows no
            // screen of its own.
            if (notification.getProcessStep() == Printer.ProcessStep.kWifiSetupEthernetConnected) {
                PrinterManager.getInstance().getActivePrinterClient().sendContinueProcessCommand();
                //don't do anything but continue process
                return;
            }
            // Hides the panel, stops the dots and updates the buttons before createStepFragment
            // runs, which may then hide or show the action row.
            connectingView.setVisibility(View.GONE);
            setDotsAnimating(false);
            updateButtons();
            Fragment stepFragment = createStepFragment();
            // The receiver is only registered between onResume and onPause, so screen swaps driven
            // by broadcasts are committed while the fragment is resumed.
            getFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, stepFragment).commit();
        }

    }

    /**
     * Picks the child screen from the printer status first, then the process step. It also has
     * side effects: starting the camera, showing or hiding the action row, tracking
     * lastUnloadStep, and starting an activity or finishing the host. Any status and step pair
     * with no match falls through to PrinterErrorFragment at the end.
     */
    private Fragment createStepFragment() {

        if (notification == null) {
            return new PrinterErrorFragment();
        }

        if(notification.getCurrentProcess() != null) {
            Log.d(TAG, "Step is now: " + notification.getCurrentProcess().step);
        }
        // Switching on a null status would throw, so every notification stored here must carry a
        // status.
        switch (notification.getPrinterStatus()) {
            case kPrinting:
                requestCameraStart();
                setActionButtonsVisible(true);
                // A cancelled process shows the preheat screen before its step is looked at; while
                // printing, the current process is assumed to be non-null.
                if (notification.getCurrentProcess().cancelled) {
                    return new PreheatFragment();
                }
                switch (notification.getProcessStep()) {
                    case kStepPreheating:
                    case kStepCooling:
                    case kStepCalibrating:
                    case kStepStartSequence:
                    case kStepHoming:
                    case kStepPositionFound:
                    case kStepFinalHeating:
                        return new FilamentPrepPrintingFragment();
                    case kStepUnloading:
                        // Remembers the unload so that the next paused status can announce that
                        // unloading is done.
                        lastUnloadStep = notification.getProcessStep();
                        return new UnloadingFilamentStatusFragment();
                    case kStepExtrusion:
                    case kStepDone:
                    case kStepCleaningUp:
                        return new LoadFilamentFragment();
                    case kStepClearBuildPlate:
                        // The notification's own apiVersion decides it: "1.1.0" or later gets the
                        // auto-confirm screen, and anything earlier gets the manual confirm.
                        if (notification.apiVersion.compareTo("1.1.0") >= 0) {
                            return new AutoConfirmPrinterFragment();
                        } else {
                            return new ConfirmPrinterFragment();
                        }
                    case kStepCancelled:
                    case kStepCancelling:
                        return new CancellingFragment();
                    case kStepSuspending:
                        return new SuspendingFragment();
                    case kStepUnSuspending:
                        return new ResumingFragment();
                    case kStepPrintComplete:
                        return new PrintCompleteStatusFragment();
                    case kStepPreheatingFilament:
                        return new FilamentPrepareFragment();
                    case kStepInvalid:
                        return new PrinterErrorFragment();
                    default:
                        return new PrintingProgressFragment();
                }
            case kPaused:
                requestCameraStart();
                // Example: printing at kStepUnloading sets lastUnloadStep. The next paused
                // notification launches the unload-done action as a new task, shows progress and
                // stores the paused step. A later paused notification then goes through the step
                // switch below.
                if (lastUnloadStep == Printer.ProcessStep.kStepUnloading) {
                    Intent intent = new Intent("com.quadanor.mobile.action.ACTION_UNLOAD_FILAMENT_DONE");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    lastUnloadStep = notification.getProcessStep();
                    return new PrintingProgressFragment();
                }
                switch (notification.getProcessStep()) {
                    case kStepPreheating:
                    case kStepRunning:
                        return new FilamentPrepareFragment();
                    case kStepDone:
                    case kMetadone:
                    case kStepCleaningUp:
                    case kStepExtrusion:
                    case kStepCancelling:
                        return new LoadFilamentFragment();
                    default:
                        return new PrintingProgressFragment();
                }
            // Preheat and feed steps hide the action row; any other step breaks out and gets the
            // error screen.
            case kLoadingFilament:
                switch (notification.getProcessStep()) {
                    case kStepPreheating:
                    case kStepRunning:
                    case kStepPreheatingFilament:
                        setActionButtonsVisible(false);
                        return new FilamentPreheatFragment();
                    case kStepCleaningUp:
                    case kStepExtrusion:
                    case kStepCancelling:
                        setActionButtonsVisible(false);
                        return new FeedFilamentFragment();
                    default:

                }
                break;
            // Every setup step here hides the action row except load-filament-complete, which
            // leaves it as it was. An unlisted step gets the error screen.
            case kSetupProcess:
                switch (notification.getProcessStep()) {
                    case kLoadingPrintToolIntro:
                        setActionButtonsVisible(false);
                        return new LoadingPrintToolIntroFragment();
                    case kLoadingPrintTool:
                        setActionButtonsVisible(false);
                        return new LoadingPrintToolFragment();
                    case kLoadingPrintToolError:
                        setActionButtonsVisible(false);
                        return new LoadingPrintToolErrorFragment();
                    case kLoadingPrintToolComplete:
                        setActionButtonsVisible(false);
                        return new LoadingPrintToolCompleteFragment();
                    case kZCalibrationIntro:
                        setActionButtonsVisible(false);
                        return new ZCalibrationIntroFragment();
                    case kZCalibrationComplete:
                        setActionButtonsVisible(false);
                        return new ZCalibrationCompleteFragment();
                    case kCalibrateZError:
                        setActionButtonsVisible(false);
                        return new RetryCalibrationFragment();
                    case kLoadFilamentIntro:
                        setActionButtonsVisible(false);
                        return new LoadFilamentIntroFragment();
                    case kLoadFilamentTimeout:
                        setActionButtonsVisible(false);
                        return new LoadFilamentTimeoutFragment();
                    case kLoadingFilamentError:
                        setActionButtonsVisible(false);
                        return new LoadingFilamentErrorFragment();
                    case kLoadFilamentComplete:
                        return new LoadFilamentCompleteFragment();
                    case kTestPrintIntro:
                        setActionButtonsVisible(false);
                        return new TestPrintIntroFragment();
                    case kTestPrintComplete:
                        setActionButtonsVisible(false);
                        return new TestPrintCompleteFragment();
                    case kSetupComplete:
                        setActionButtonsVisible(false);
                        return new SetupCompleteFragment();
                }
                break;
            // Z-calibration steps hide the row except clear-filament. Unlisted steps get the error
            // screen.
            case kZCalibrationProcess:
                switch (notification.getProcessStep()) {
                    case kZCalibrationPreheating:
                    case kStepRunning:
                    case kStepCooling:
                    case kStepPreheating:
                    case kStepPreheatingFilament:
                        setActionButtonsVisible(false);
                        return new PreheatFragment();
                    case kZCalibrationClearFilament:
                        return new ClearFilamentFragment();
                    case kZCalibrationRemoveFilament:
                        setActionButtonsVisible(false);
                        return new UnloadFilamentCompleteFragment();
                    case kStepCalibrating:
                    case kStepCleaningUp:
                        setActionButtonsVisible(false);
                        return new ZCalibrationCalibratingFragment();
                    case kStepUnloading:
                        setActionButtonsVisible(false);
                        return new UnloadingFilamentFragment();
                }
                break;
            // Only the hotspot-connected step has a screen; other Wi-Fi setup steps get the error
            // screen.
            case kWifiSetup:
                switch (notification.getProcessStep()) {
                    case kConnectedHotspot:
                        setActionButtonsVisible(false);
                        return new ConnectedToWifiFragment();
                }
                break;
            default:
                // An unhandled status with no process sets result 7677 and finishes the host. The
                // method still returns PrinterErrorFragment through the final return, and
                // refreshStepScreen commits it.
                if (notification.getCurrentProcess() == null) {
                    getActivity().setResult(7677);
                    getActivity().finish();
                } else {
                    return new PrinterErrorFragment();
                }
                break;
        }
        return new PrinterErrorFragment();
    }


    /**
     * GONE removes the row from layout instead of just hiding it.
     */
    private void setActionButtonsVisible(boolean visible) {
        if (visible) {
            actionButtons.setVisibility(View.VISIBLE);
        } else {
            actionButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Respond with fragments based on the system notifications. If there is no current
     * notification, or it is a connection error, this will automatically jump to the proper
     * screen. Otherwise it will only update the screen if the Printer Status or Process Step are
     * different.
     *
     * @param systemNotification the latest system notification from the printer
     */
    protected void onSystemNotification(PrinterSystemNotification systemNotification) {
        // Example: stored printing at kStepRunning and a new printing at kStepRunning, so nothing
        // happens. A new printing at kStepSuspending is stored and the screen rebuilt. Changes
        // only to other fields, such as cancellable or the error code, do not reach the buttons
        // until the status or step changes.
        if (notification == null || notification.isConnectionError() || systemNotification.getPrinterStatus() != notification.getPrinterStatus() || systemNotification.getProcessStep() != notification.getProcessStep()) {
            this.notification = systemNotification;

            refreshStepScreen();

        }

    }

    /**
     * State notifications are routed here by both onResume and the receiver, but change nothing in
     * this class. Because the method is protected, a subclass can override it.
     */
    protected void onStateNotification(PrinterStateNotification stateNotification) {

    }

}
