/*
 * Shows the live status of the default printer. It keeps the latest PrinterNotification and turns
 * it into four outputs: a child screen in the placeholder, the pause, cancel and filament buttons,
 * a connecting animation, and the connection-error text. Updates arrive as local broadcasts while
 * the fragment is resumed; each one pulls the newest notification from the app's PrinterClient.
 * updateNotification filters out repeats, refreshViews recomputes everything, and each setXxxState
 * method redraws only when its cached value changes. Button listeners send printer commands or
 * open dialogs. Their replies come back as later notifications that run through the same path.
 */
package com.quadanor.mobile.fragment.printers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadanor.api.printing.PrinterClient;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterNotification;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.printing.ConfirmConnectionActivity;
import com.quadanor.mobile.activity.printing.PrinterStatusActivity;
import com.quadanor.mobile.fragment.calibration.UtilitiesFragment;
import com.quadanor.mobile.fragment.dialog.CancelPrintDialogFragment;
import com.quadanor.mobile.fragment.dialog.ChangeFilamentDialogFragment;
import com.quadanor.mobile.fragment.notification.AutoConfirmPrinterFragment;
import com.quadanor.mobile.fragment.notification.CancellingFragment;
import com.quadanor.mobile.fragment.notification.ConfirmPrinterFragment;
import com.quadanor.mobile.fragment.notification.FilamentPrepareFragment;
import com.quadanor.mobile.fragment.notification.FirmwareUpdateFragment;
import com.quadanor.mobile.fragment.notification.GettingReadyFragment;
import com.quadanor.mobile.fragment.notification.IdlePrinterFragment;
import com.quadanor.mobile.fragment.notification.InitializingFragment;
import com.quadanor.mobile.fragment.notification.LoadFileFragment;
import com.quadanor.mobile.fragment.notification.LoadFilamentFragment;
import com.quadanor.mobile.fragment.notification.PreparePrintFragment;
import com.quadanor.mobile.fragment.notification.PrintCompleteStatusFragment;
import com.quadanor.mobile.fragment.notification.PrinterErrorFragment;
import com.quadanor.mobile.fragment.notification.PrintingProgressFragment;
import com.quadanor.mobile.fragment.notification.ResumingFragment;
import com.quadanor.mobile.fragment.notification.SlicePrinterFragment;
import com.quadanor.mobile.fragment.notification.SuspendingFragment;
import com.quadanor.mobile.fragment.notification.UnloadingFilamentFragment;

public class PrinterStatusFragment extends Fragment {
    public static final String TAG = "PrinterStatusFragment";
    /**
     * One receiver instance, so the same object registered in onResume is the one removed in
     * onPause.
     */
    private final StatusReceiver statusReceiver = new StatusReceiver();
    /**
     * The last notification applied to the views. Null means nothing has been received yet, and
     * everything falls back to the loading defaults.
     */
    private PrinterNotification notification;
    private Toolbar toolbar;
    private View pauseButton;
    private TextView pauseTitle;
    private ImageView pauseIcon;
    private View cancelButton;
    private TextView cancelTitle;
    private ImageView cancelIcon;
    private View filamentButton;
    private TextView filamentTitle;
    private ImageView filamentIcon;
    private View connectingView;
    private ImageView dot1;
    private ImageView dot2;
    private ImageView cloudImage;
    private ImageView dot3;
    private ImageView dot4;
    private TextView infoTitle;
    private TextView infoText;
    /**
     * The next three fields cache what each button currently shows, so the setters can skip work
     * when nothing changed. onCreateView sets them to null so the first refresh on a new view
     * always draws.
     */
    private PauseState pauseState;
    private CancelState cancelState;
    private FilamentState filamentState;
    /**
     * Copied from the notification in refreshViews. computeViewState and startCameraWhenActive
     * read these copies instead of the notification.
     */
    private Printer.PrinterStatus printerStatus;
    private Printer.ProcessStep processStep;
    /**
     * Tracks whether the connecting panel shows the error text or the searching text, so
     * setConnectionError rewrites the labels only on a change.
     */
    private boolean connectionError;
    /**
     * True while the five connection drawables are animating. It keeps start and stop calls
     * paired.
     */
    private boolean connecting;
    /**
     * Set once in onCreate from the default printer's API version. It enables the auto-confirm
     * clear-plate screen and the START filament button.
     */
    private boolean autoConfirmSupported;

    private ViewState viewState;
    /**
     * Error code captured when the user acknowledges an error. While it is non-null, the next
     * notification is applied even if it equals the current one. updateButtons consumes and clears
     * it.
     */
    private Integer errorCode;
    /**
     * The last unloading step seen while printing or unloading filament. A later kPaused status
     * uses it to tell that an unload just ended.
     */
    private Printer.ProcessStep unloadStep;

    /**
     * Equality is null-aware: two nulls count as equal, and a null against a non-null counts as a
     * change. Without a pending errorCode, a notification equal to the current one is dropped and
     * no redraw or camera request happens.
     */
    private void updateNotification(PrinterNotification newNotification) {
        if (null != errorCode || // don't ignore acks!
                !(notification == null ? newNotification == null : notification.equals(newNotification))) {
            notification = newNotification;
            refreshViews();
        }
    }

    /**
     * Order matters here. The status and step copies must be set before updateButtons, which reads
     * processStep. They must also be set before computeViewState, which reads both. An
     * unauthenticated notification stops the refresh after showing the dialog, so buttons and
     * screen keep their previous state. The dialog is shown again on each later refresh while
     * authentication still fails.
     */
    private void refreshViews() {
        if (notification == null) {
            printerStatus = null;
            processStep = null;
        } else {
            if (!notification.isAuthenticated()) {
                showUnauthenticatedDialog();
                return;
            }
            printerStatus = notification.getPrinterStatus();
            processStep = notification.getProcessStep();
        }

        updateButtons();

        // If a printer is in a certain state,
        // we should ask for camera start
        startCameraWhenActive();

        // Null notifications count as no connection error, so the panel shows the searching text
        // rather than the error text.
        final boolean connectionError = notification != null && notification.isConnectionError();
        setConnectionError(connectionError);

        final ViewState viewState = computeViewState();
        setViewState(viewState);
    }

    /**
     * Both startup and every broadcast go through here. If the app has no PrinterClient yet,
     * nothing changes and the views keep whatever they show.
     */
    private void requestNotification() {
        // obtain the latest notification object from the printer client
        final PrinterClient printerClient = ((QuadaNorMobileApp) getActivity().getApplication()).getPrinterClient();
        if (printerClient != null) {
            updateNotification(printerClient.getLatestPrinterNotification());
        }
    }

    /**
     * Derives enabled state and mode for the three buttons from the current notification. With no
     * notification, all three are disabled and show their default modes.
     */
    private void updateButtons() {
        final boolean isPaused;
        final boolean isPausable;
        if (notification != null) {
            // While suspended or suspending, the button offers Resume and is enabled only if the
            // print is resumable. Otherwise it offers Pause when pausable.
            if (notification.isSuspendedOrSuspending()) {
                isPausable = notification.isResumable();
                isPaused = true;
            } else {
                isPausable = notification.isPausable();
                isPaused = false;
            }
        } else {
            isPausable = false;
            isPaused = false;
        }
        pauseButton.setEnabled(isPausable);
        setPauseState(isPaused
                ? PauseState.RESUME
                : PauseState.PAUSE);

        final boolean isCancelEnabled;
        final CancelState cancelState;
        // The branches are checked in order of priority: doneable, then error, then completable,
        // then silently cancellable, then cancel with confirmation. For example, a notification
        // that is both doneable and in kError shows DONE. Every branch except the error branch
        // clears errorCode, so a pending acknowledgement is dropped once the printer leaves the
        // error state.
        if (notification == null) {
            // default state
            cancelState = CancelState.CANCEL_WITH_CONFIRMATION;
            errorCode = null;
            isCancelEnabled = false;
        } else if (notification.isDoneable()) {
            cancelState = CancelState.DONE;
            isCancelEnabled = true;
        } else if (notification.getPrinterStatus() == Printer.PrinterStatus.kError) {
            // After an error acknowledgement, the next refresh that is still in kError consumes
            // the code once. For example, acknowledging code 80 sends the ack and sets errorCode
            // to 80. The next broadcast then forces a refresh even if the notification is
            // unchanged. If the printer is still in error, the toast appears and errorCode returns
            // to null, so later identical notifications are ignored again.
            if (null != errorCode) {
                final int code = errorCode;
                // reset error code
                errorCode = null;
                if (80 == code) {
                    Toast.makeText(getContext(),
                            "Please make sure filament is inserted into the extruder",
                            Toast.LENGTH_SHORT).show();
                }
            }
            cancelState = CancelState.OK_ERROR;
            isCancelEnabled = true;
        } else if (notification.isCompletable()) {
            cancelState = CancelState.OK_COMPLETE;
            errorCode = null;
            isCancelEnabled = true;
        } else if (notification.isSilentlyCancellable()) {
            isCancelEnabled = notification.isCancellable();
            cancelState = CancelState.CANCEL_SILENT;
            errorCode = null;
        } else {
            isCancelEnabled = notification.isCancellable();
            cancelState = CancelState.CANCEL_WITH_CONFIRMATION;
            errorCode = null;
        }
        cancelButton.setEnabled(isCancelEnabled);
        setCancelState(cancelState);

        final FilamentState filamentState;

        final boolean isFilamentEnabled;

        if (notification == null) {
            isFilamentEnabled = false;
            filamentState = FilamentState.FILAMENT;
        } else if (autoConfirmSupported && processStep == Printer.ProcessStep.kStepClearBuildPlate) {
            isFilamentEnabled = true;
            filamentState = FilamentState.START;
        } else {
            isFilamentEnabled = notification.isFilamentLoadable() ||
                    notification.isFilamentUnloadable();
            filamentState = FilamentState.FILAMENT;
        }
        filamentButton.setEnabled(isFilamentEnabled);
        setFilamentState(filamentState);
    }

    /**
     * This runs on every applied notification in one of the four statuses listed.
     * requestCameraStart then sends a request only when the camera is not already running.
     */
    private void startCameraWhenActive() {
        if (printerStatus == Printer.PrinterStatus.kError
                || printerStatus == Printer.PrinterStatus.kIdle
                || printerStatus == Printer.PrinterStatus.kPrinting
                || printerStatus == Printer.PrinterStatus.kPaused) {
            requestCameraStart();
        }
    }

    /**
     * The early return avoids rewriting the labels on every refresh. It relies on the
     * connectionError field being reset to false in onCreateView, which matches the searching text
     * the layout starts with.
     */
    private void setConnectionError(boolean connectionError) {
        if (this.connectionError == connectionError) {
            return;
        }
        this.connectionError = connectionError;
        if (this.connectionError) {
            infoTitle.setText(getString(R.string.connection_error));
            infoText.setText(getString(R.string.unable_to_connect));
        } else {
            infoTitle.setText(getString(R.string.finding_printer));
            infoText.setText(getString(R.string.finding_printer_info));
        }
    }

    /**
     * The label and icon are rewritten only when the mode flips between PAUSE and RESUME. The
     * click listener is fixed in onCreateView and does not change with the mode.
     */
    private void setPauseState(PauseState pauseState) {
        if (this.pauseState == pauseState) {
            return;
        }
        this.pauseState = pauseState;
        switch (this.pauseState) {
            case PAUSE:
                pauseTitle.setText(getString(R.string.pause));
                pauseIcon.setImageResource(R.drawable.btn_pause);
                break;
            case RESUME:
                pauseTitle.setText(getString(R.string.resume));
                pauseIcon.setImageResource(R.drawable.btn_resume);
                break;
        }
    }

    /**
     * Each mode also swaps the click listener, so the same button can confirm-cancel, cancel
     * silently, finish, or acknowledge an error or a completion. Redrawing is skipped when the
     * mode is unchanged, so the listener stays installed between refreshes.
     */
    private void setCancelState(CancelState cancelState) {
        if (this.cancelState == cancelState) {
            return;
        }
        this.cancelState = cancelState;
        switch (this.cancelState) {
            case CANCEL_WITH_CONFIRMATION:
                cancelTitle.setText(getString(R.string.alert_cancel));
                cancelIcon.setImageResource(R.drawable.btn_cancel);
                cancelButton.setOnClickListener(cancelConfirmListener);
                break;
            case CANCEL_SILENT:
                cancelTitle.setText(getString(R.string.alert_cancel));
                cancelIcon.setImageResource(R.drawable.btn_cancel);
                cancelButton.setOnClickListener(cancelSilentListener);
                break;
            case DONE:
                cancelTitle.setText(getString(R.string.done));
                cancelIcon.setImageResource(R.drawable.btn_done);
                cancelButton.setOnClickListener(cancelPrintListener);
                break;
            case OK_ERROR:
                cancelTitle.setText(getString(R.string.alert_ok));
                cancelIcon.setImageResource(R.drawable.btn_done);
                cancelButton.setOnClickListener(errorAckListener);
                break;
            case OK_COMPLETE:
                cancelTitle.setText(getString(R.string.alert_ok));
                cancelIcon.setImageResource(R.drawable.btn_done);
                cancelButton.setOnClickListener(completeAckListener);
                break;
        }
    }

    /**
     * FILAMENT opens the change-filament dialog. START reuses the resume icon and tells the
     * printer the build plate is clear.
     */
    private void setFilamentState(FilamentState filamentState) {
        if (this.filamentState == filamentState) {
            return;
        }
        this.filamentState = filamentState;
        switch (this.filamentState) {
            case FILAMENT:
                filamentTitle.setText(getString(R.string.filament));
                filamentIcon.setImageResource(R.drawable.btn_filament);
                filamentButton.setOnClickListener(filamentListener);
                break;
            case START:
                filamentTitle.setText(getString(R.string.start_print));
                filamentIcon.setImageResource(R.drawable.btn_resume);
                filamentButton.setOnClickListener(buildPlateListener);
                break;
        }
    }

    /**
     * A new child screen is created only when the computed state differs from the last one.
     * Refreshes in the same state therefore keep the existing child fragment and its own view
     * state.
     */
    private void setViewState(ViewState viewState) {
        if (viewState == this.viewState) {
            return;
        }
        this.viewState = viewState;
        showStateScreen();
    }

    /**
     * Any state other than LOADING hides the connecting panel and stops its animation before the
     * matching child fragment replaces the placeholder. LOADING leaves the current child fragment
     * in place and shows the connecting panel over it. State screens are never added to the back
     * stack.
     */
    private void showStateScreen() {
        // this can be used to show a particular screen depending on the printer status

        if (viewState != ViewState.LOADING) {
            // remove loading screen
            connectingView.setVisibility(View.GONE);
            setConnecting(false);
        }

        switch (viewState) {
            default:
                showFragment(new PrinterErrorFragment(), null);
                break;
            case LOADING:
                setConnecting(true);
                connectingView.setVisibility(View.VISIBLE);
                break;
            case IDLE:
                showFragment(new IdlePrinterFragment(), null);
                break;
            case PREPARE_FILAMENT:
                showFragment(new FilamentPrepareFragment(), null);
                break;
            case LOAD_FILAMENT:
                showFragment(new LoadFilamentFragment(), null);
                break;
            case UNLOAD_FILAMENT:
                showFragment(new UnloadingFilamentFragment(), null);
                break;
            case CANCELLING:
                showFragment(new CancellingFragment(), null);
                break;
            case PRINTER_INITIALIZING:
                showFragment(new InitializingFragment(), null);
                break;
            case PRINTER_GETTING_READY:
                showFragment(new GettingReadyFragment(), null);
                break;
            case PRINTER_SLICING:
                showFragment(new SlicePrinterFragment(), null);
                break;
            case PRINTER_DOWNLOADING:
                showFragment(new LoadFileFragment(), null);
                break;
            case PRINTER_COMPLETE:
                showFragment(new PrintCompleteStatusFragment(), null);
                break;
            case PRINTER_PREPARING:
                showFragment(new PreparePrintFragment(), null);
                break;
            case PRINTER_ERROR:
                showFragment(new PrinterErrorFragment(), null);
                break;
            case PRINTER_PRINTING:
                showFragment(new PrintingProgressFragment(), null);
                break;
            case PRINTER_RESUMING:
                showFragment(new ResumingFragment(), null);
                break;
            case PRINTER_CLEAR_PLATE_CONFIRM:
                showFragment(new ConfirmPrinterFragment(), null);
                break;
            case PRINTER_CLEAR_PLATE_AUTOCONFIRM:
                showFragment(new AutoConfirmPrinterFragment(), null);
                break;
            case PRINTER_SUSPENDING:
                showFragment(new SuspendingFragment(), null);
                break;
            case PRINTER_FIRMWARE_UPDATE:
                showFragment(new FirmwareUpdateFragment(), null);
                break;
        }
    }

    /**
     * The five connection images animate together. The guard keeps repeated calls from restarting
     * or re-stopping them, for example when onPause stops an animation that showStateScreen
     * already stopped.
     */
    private void setConnecting(boolean connecting) {
        if (connecting == this.connecting) {
            return;
        }
        this.connecting = connecting;
        animateDot(dot1, connecting);
        animateDot(dot2, connecting);
        animateDot(cloudImage, connecting);
        animateDot(dot3, connecting);
        animateDot(dot4, connecting);
    }

    /**
     * Requires each image to hold a drawable that implements Animatable. The cast throws if the
     * layout gives one of these views a different drawable.
     */
    private void animateDot(ImageView dot, boolean run) {
        final Animatable animatable = (Animatable) dot.getDrawable();
        if (run) {
            animatable.start();
        } else {
            animatable.stop();
        }
    }

    /**
     * Sets a white down-arrow as the action bar's up indicator. It also decides auto-confirm
     * support once, for the default printer present when the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar =
                ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            final Drawable close = ContextCompat.getDrawable(getContext(),
                    R.drawable.ic_arrow_downward_black);
            close.setColorFilter(ContextCompat.getColor(getContext(), R.color.white),
                    PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(close);
        }
        final Printer printer =
                PrinterManager.getInstance().getDefaultPrinter();
        // The version is compared as a String, character by character. For example, "1.2.0"
        // compared to "1.1.0" is positive, so the feature is enabled, while "1.0.9" gives a
        // negative result and leaves it off. With no default printer, the feature stays off.
        autoConfirmSupported = printer != null &&
                printer.getApiVersion().compareTo("1.1.0") >= 0;
    }

    /**
     * Finds all views, wires the pause and utilities buttons, and tints the button icons. It then
     * resets the cached states and redraws from the notification already held.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotate);

        final View rootView = inflater.inflate(R.layout.fragment_printer_status, null);
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        toolbar = getActivity().findViewById(R.id.toolbar);
        actionBar.setDisplayShowTitleEnabled(true);

        // The printer name comes from the fragment's arguments under "printer_name". Without
        // arguments, the title is left as it is.
        final Bundle data = getArguments();
        if (data != null) {
            actionBar.setTitle(data.getString("printer_name"));
        }

        pauseButton = rootView.findViewById(R.id.btn_printing_pause);
        pauseTitle = rootView.findViewById(R.id.pause_button_title);
        pauseIcon = rootView.findViewById(R.id.pauseButtonImageView);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // PrinterStatusActivity's togglePause pauses or resumes the print.
                if (getActivity() instanceof PrinterStatusActivity) {
                    ((PrinterStatusActivity) getActivity()).togglePause();
                }
            }
        });

        cancelButton = rootView.findViewById(R.id.btn_printing_cancel);
        cancelTitle = rootView.findViewById(R.id.cancel_button_title);
        cancelIcon = rootView.findViewById(R.id.cancelButtonImageView);

        filamentButton = rootView.findViewById(R.id.btn_printing_filament);
        filamentTitle = rootView.findViewById(R.id.filament_button_title);
        filamentIcon = rootView.findViewById(R.id.filamentButtonImageView);

        // The utilities screen replaces the status screen in the same placeholder but is added to
        // the back stack under "utilities". Pressing Back therefore returns here, and this
        // fragment's view is recreated.
        rootView.findViewById(R.id.btn_printing_utilities).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final UtilitiesFragment utilitiesFragment = new UtilitiesFragment();
                        showFragment(utilitiesFragment, "utilities");
                    }
                }
        );

        connectingView = rootView.findViewById(R.id.fragment_connecting);
        dot1 = connectingView.findViewById(R.id.connection_dot_1);
        dot2 = connectingView.findViewById(R.id.connection_dot_2);
        dot3 = connectingView.findViewById(R.id.connection_dot_3);
        dot4 = connectingView.findViewById(R.id.connection_dot_4);
        cloudImage = connectingView.findViewById(R.id.connection_cloud_image);
        infoTitle = connectingView.findViewById(R.id.infoTitle);
        infoText = connectingView.findViewById(R.id.infoText);

        // Applies the same color state list tint to the drawable of every button icon the three
        // buttons can show, plus the utilities, close and reprint icons.
        final int colorList = R.color.btn_color_state_list;
        DrawableCompat.setTintList(
                ContextCompat.getDrawable(getActivity(), R.drawable.btn_pause),
                ContextCompat.getColorStateList(getActivity(), colorList));
        DrawableCompat.setTintList(
                ContextCompat.getDrawable(getActivity(), R.drawable.btn_cancel),
                ContextCompat.getColorStateList(getActivity(), colorList));
        DrawableCompat.setTintList(
                ContextCompat.getDrawable(getActivity(), R.drawable.btn_filament),
                ContextCompat.getColorStateList(getActivity(), colorList));
        DrawableCompat.setTintList(
                ContextCompat.getDrawable(getActivity(), R.drawable.btn_utilities),
                ContextCompat.getColorStateList(getActivity(), colorList));
        DrawableCompat.setTintList(
                ContextCompat.getDrawable(getActivity(), R.drawable.btn_close),
                ContextCompat.getColorStateList(getActivity(), colorList));
        DrawableCompat.setTintList(
                ContextCompat.getDrawable(getActivity(), R.drawable.btn_resume),
                ContextCompat.getColorStateList(getActivity(), colorList));
        DrawableCompat.setTintList(
                ContextCompat.getDrawable(getActivity(), R.drawable.btn_reprint),
                ContextCompat.getColorStateList(getActivity(), colorList));
        DrawableCompat.setTintList(
                ContextCompat.getDrawable(getActivity(), R.drawable.btn_done),
                ContextCompat.getColorStateList(getActivity(), colorList));

        // A view made again (Back from a utility screen) has none of the states shown yet.
        viewState = null;
        pauseState = null;
        cancelState = null;
        filamentState = null;
        connectionError = false;
        // refreshViews runs first with the retained notification. requestNotification alone would
        // not redraw when the latest notification equals the one already held, because
        // updateNotification drops equal notifications.
        refreshViews();
        requestNotification();

        return rootView;
    }

    /**
     * Registering before pulling the latest notification means a status that changed while the
     * fragment was paused is picked up at once. Broadcasts arriving after registration pull it
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        // register for status updates
        final IntentFilter filter =
                new IntentFilter("com.quadanor.api.BROADCAST_PRINTER_STATUS_UPDATE");
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(statusReceiver, filter);
        requestNotification();
    }

    /**
     * After this point no broadcasts reach the fragment until onResume registers again. The state
     * shown stays frozen at the last notification.
     */
    @Override
    public void onPause() {
        super.onPause();
        // restore the toolbar's opaque background
        toolbar.getBackground().setAlpha(255);
        // stop the connecting animation
        setConnecting(false);
        // unregister for status updates
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(statusReceiver);
    }

    /**
     * Reads the running flag from PrinterManager before sending, so repeated refreshes in an
     * active status do not send repeated start requests while the camera runs. It assumes the
     * app's PrinterClient is non-null.
     */
    private void requestCameraStart() {
        if (!PrinterManager.getInstance().getCameraRunning()) { // Only if camera isn't already running
            final PrinterClient printerClient =
                    ((QuadaNorMobileApp) getActivity().getApplication()).getPrinterClient();
            printerClient.sendRequestCameraStart();
        }
    }

    /**
     * Always replaces whatever occupies the placeholder, including the utilities screen. A
     * non-null tag adds the replacement to the back stack under that tag.
     */
    private void showFragment(Fragment fragment, String fragmentTag) {
        FragmentTransaction supportFragmentTransaction;
        supportFragmentTransaction = getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_placeholder, fragment);
        if (fragmentTag != null) {
            supportFragmentTransaction.addToBackStack(fragmentTag);
        }
        supportFragmentTransaction.commit();
    }

    /**
     * Maps the printer status, then the process step, to one screen. Any case that breaks out of
     * the switch, such as a null process step or a step not listed for that status, ends in
     * PRINTER_ERROR. For example, kUnloadingFilament with kStepDone has no case and so shows the
     * error screen. The method is not pure: it updates unloadStep and can start an activity.
     */
    private ViewState computeViewState() {
        if (notification == null || printerStatus == null ||
                notification.isConnectionError()) {
            return ViewState.LOADING;
        }
        switch (printerStatus) {
            case kError:
                return ViewState.PRINTER_ERROR;
            case kFirmwareUpdate:
                // During a firmware update, only the running, download, verify, installing and
                // complete steps show the update screen. Any other step shows the error screen.
                if (processStep != null) {
                    switch (processStep) {
                        case kStepRunning:
                        case kFirmwareUpdateDownload:
                        case kFirmwareUpdateVerify:
                        case kFirmwareUpdateInstalling:
                        case kFirmwareUpdateComplete:
                            return ViewState.PRINTER_FIRMWARE_UPDATE;
                        default:
                            return ViewState.PRINTER_ERROR;
                    }
                }
                break;
            case kIdle:
                return ViewState.IDLE;
            case kUnloadingFilament:
                if (processStep != null) {
                    switch (processStep) {
                        case kStepRunning:
                        case kStepPreheating:
                        case kStepPreheatingFilament:
                            // preheat or extrusion step of print has started
                            return ViewState.PREPARE_FILAMENT;
                        case kStepCleaningUp:
                        case kStepCancelling:
                        case kStepExtrusion:
                        case kStepUnloading:
                            // Remembering the unload step lets the kPaused branch detect the end
                            // of an unload. Both the unloading status and the printing status
                            // record it.
                            unloadStep = processStep;
                            return ViewState.UNLOAD_FILAMENT;
                    }
                }
                break;
            case kLoadingFilament:
                if (processStep != null) {
                    switch (processStep) {
                        case kStepRunning:
                        case kStepPreheating:
                        case kStepPreheatingFilament:
                            // preheat or extrusion step of print has started
                            return ViewState.PREPARE_FILAMENT;
                        case kStepCleaningUp:
                        case kStepCancelling:
                        case kStepDone:
                        case kStepExtrusion:
                            return ViewState.LOAD_FILAMENT;
                    }
                }
                break;
            case kPrinting:
                // A cancelled flag wins over any process step, so a cancelled print shows the
                // cancelling screen whatever step is reported.
                if (notification.isCancelled()) {
                    return ViewState.CANCELLING;
                }
                if (processStep != null) {
                    switch (processStep) {
                        case kStepPreheatingFilament:
                            return ViewState.PREPARE_FILAMENT;
                        case kStepExtrusion:
                        case kStepCleaningUp:
                        case kStepDone:
                            return ViewState.LOAD_FILAMENT;
                        case kStepCancelling:
                        case kStepCancelled:
                            return ViewState.CANCELLING;
                        case kStepUnloading:
                            unloadStep = processStep;
                            return ViewState.UNLOAD_FILAMENT;
                        case kStepStartSequence:
                            return ViewState.PRINTER_INITIALIZING;
                        case kStepSliceQueue:
                            return ViewState.PRINTER_GETTING_READY;
                        case kStepSlicing:
                            return ViewState.PRINTER_SLICING;
                        case kStepDownloading:
                            return ViewState.PRINTER_DOWNLOADING;
                        case kStepCooling:
                        case kStepPreheating:
                        case kStepHoming:
                        case kStepPositionFound:
                        case kStepCalibrating:
                        case kStepFinalHeating:
                            // intermediate states before printing
                            return ViewState.PRINTER_PREPARING;
                        // At the clear-plate step, printers with API version 1.1.0 or later get
                        // the auto-confirm screen, paired with the START filament button. Older
                        // printers get the manual confirm screen.
                        case kStepClearBuildPlate:
                            // confirm printer is ready to start printing
                            return autoConfirmSupported ?
                            ViewState.PRINTER_CLEAR_PLATE_AUTOCONFIRM :
                            ViewState.PRINTER_CLEAR_PLATE_CONFIRM;
                        case kStepSuspending:
                            return ViewState.PRINTER_SUSPENDING;
                        case kStepUnSuspending:
                            return ViewState.PRINTER_RESUMING;
                        case kStepPrintComplete:
                            return ViewState.PRINTER_COMPLETE;
                        case kStepInvalid:
                            return ViewState.PRINTER_ERROR;
                        default:
                            return ViewState.PRINTER_PRINTING;
                    }
                }
                break;
            case kPaused:
                // Example: a refresh with kPrinting and kStepUnloading stores kStepUnloading. The
                // next kPaused refresh then starts the unload-done action once and stores the
                // current step, such as kStepRunning. It shows the printing screen this time only;
                // later paused refreshes fall through to the step switch below.
                if (unloadStep == Printer.ProcessStep.kStepUnloading) {
                    // unloading has completed or was cancelled
                    // broadcast the finish intent
                    final Intent intentFilamentEvent =
                            new Intent("com.quadanor.mobile.action.ACTION_UNLOAD_FILAMENT_DONE");
                    // The flag is set because the intent is started by action rather than by an
                    // explicit component.
                    intentFilamentEvent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentFilamentEvent);
                    unloadStep = processStep;

                    // temporary state
                    return ViewState.PRINTER_PRINTING;
                }
                if (processStep != null) {
                    switch (processStep) {
                        case kStepRunning:
                        case kStepPreheating:
                            // preheat or extrusion step of print has started
                            return ViewState.PREPARE_FILAMENT;
                        case kStepCancelling:
                        case kStepDone:
                        case kStepCleaningUp:
                        case kStepExtrusion:
                            return ViewState.LOAD_FILAMENT;
                        default:
                            return ViewState.PRINTER_PRINTING;
                    }
                }
                break;
        }
        return ViewState.PRINTER_ERROR;
    }

    /**
     * The dialog's OK button opens ConfirmConnectionActivity for the client's current printer so
     * it can be added again. The result is requested with code 7673, but this fragment does not
     * handle it.
     */
    private void showUnauthenticatedDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle("Unauthenticated printer")
                .setMessage("Failed to authenticate printer.  Please add printer again to use it.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent =
                                new Intent(getActivity(),
                                        ConfirmConnectionActivity.class);
                        intent.putExtra(
                                "EXTRA_PRINTER",
                                ((QuadaNorMobileApp) getActivity()
                                        .getApplication()).getPrinterClient()
                                        .getPrinter());
                        startActivityForResult(intent, 7673);
                    }
                })
                .show();
    }

    /**
     * Installed only in DONE mode, which updateButtons chooses only for a non-null doneable
     * notification. A later null notification swaps this listener out, so notification is non-null
     * when it runs. A cancellable process is cancelled by its process id; otherwise the filament
     * operation is cancelled.
     */
    private final View.OnClickListener cancelPrintListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final QuadaNorMobileApp app = (QuadaNorMobileApp) getActivity().getApplication();

            // cancel the current process, or the filament operation
            final PrinterClient pc = app.getPrinterClient();
            if (notification.isCancellable()) {
                pc.sendCancelCommand(notification.getCurrentProcessId());
            } else {
                pc.sendCancelFilament();
            }
        }
    };

    /**
     * Keeps the acknowledged code in errorCode before sending it. The next notification is then
     * applied even if unchanged, and updateButtons can react to the specific code. With no
     * notification, a null code is sent.
     */
    private final View.OnClickListener errorAckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            errorCode = null == notification
                    ? null
                    : notification.getErrorCode();
            final QuadaNorMobileApp app =
                    (QuadaNorMobileApp) getActivity().getApplication();
            final PrinterClient pc = app.getPrinterClient();

            pc.sendAcknowledgeErrorCommand(errorCode);
        }
    };

    /**
     * Sends a completion acknowledgement without changing local state. The OK_COMPLETE mode ends
     * only when a later notification is no longer completable.
     */
    private final View.OnClickListener completeAckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final QuadaNorMobileApp app =
                    (QuadaNorMobileApp) getActivity().getApplication();
            final PrinterClient pc = app.getPrinterClient();

            pc.sendAcknowledgeCompleteCommand();
        }
    };

    /**
     * The confirmation dialog is shown through the activity's fragment manager, not this
     * fragment's, so it is not a child of this fragment.
     */
    private final View.OnClickListener cancelConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // display confirmation for cancelling a print
            final CancelPrintDialogFragment dialogFragment =
                    new CancelPrintDialogFragment();
            dialogFragment.show(getActivity().getSupportFragmentManager(),
                    CancelPrintDialogFragment.TAG);
        }
    };

    /**
     * Used for processes flagged as silently cancellable. It sends process id 0 with no
     * confirmation, unlike the confirm path, which hands off to CancelPrintDialogFragment.
     */
    private final View.OnClickListener cancelSilentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((QuadaNorMobileApp) getActivity().getApplication())
                    .getPrinterClient()
                    .sendCancelCommand(0);
        }
    };

    private final View.OnClickListener filamentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // display the filament change dialog
            final ChangeFilamentDialogFragment dialogFragment =
                    new ChangeFilamentDialogFragment();
            dialogFragment.show(getActivity().getSupportFragmentManager(),
                    ChangeFilamentDialogFragment.TAG);
        }
    };

    /**
     * Active only in the START filament mode. The command tells the printer the build plate has
     * been cleared so it can continue.
     */
    private final View.OnClickListener buildPlateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((QuadaNorMobileApp) getActivity().getApplication())
                    .getPrinterClient()
                    .sendBuildPlateClearedCommand();
        }
    };

    /**
     * The broadcast content is ignored. Each broadcast only triggers a pull of the client's latest
     * notification, which is then filtered by updateNotification.
     */
    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestNotification();
        }
    }

    /**
     * The two labels of the pause button: PAUSE while running, RESUME while suspended or
     * suspending.
     */
    private enum PauseState {
        PAUSE,
        RESUME

    }

    /**
     * Cancel-button modes. Each mode has its own label, icon and click listener, set in
     * setCancelState.
     */
    private enum CancelState {
        CANCEL_WITH_CONFIRMATION,
        CANCEL_SILENT,
        DONE,
        OK_ERROR,
        OK_COMPLETE

    }

    /**
     * FILAMENT opens the filament dialog. START confirms a cleared build plate on printers with
     * auto-confirm.
     */
    private enum FilamentState {
        FILAMENT,
        START
    }

    /**
     * One value per screen the status area can show. LOADING uses the connecting panel instead of
     * a child fragment, and every other value maps to one fragment class in showStateScreen.
     */
    private enum ViewState {
        LOADING,
        PRINTER_ERROR,
        IDLE,
        PREPARE_FILAMENT,
        LOAD_FILAMENT,
        UNLOAD_FILAMENT,
        CANCELLING,
        PRINTER_INITIALIZING,
        PRINTER_GETTING_READY,
        PRINTER_SLICING,
        PRINTER_DOWNLOADING,
        PRINTER_PREPARING,
        PRINTER_CLEAR_PLATE_CONFIRM,
        PRINTER_CLEAR_PLATE_AUTOCONFIRM,
        PRINTER_SUSPENDING,
        PRINTER_RESUMING,
        PRINTER_COMPLETE,
        PRINTER_FIRMWARE_UPDATE,
        PRINTER_PRINTING
    }
}
