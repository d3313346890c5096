/*
 * Robolectric tests that drive the printer status screen against a printer and a cloud started
 * in-process by Host. Every test signs in through setUp and authorizes the printer through the
 * confirm-connection screen, either directly or through awayFromTheLan. Most then open the status
 * screen, make the printer change state, and wait until the matching fragment sits in the
 * placeholder. Activities opened through open() are recorded so that tearDown can destroy them.
 * Waiting is done with Host.waitFor and a timeout, and its boolean result is asserted. Requests
 * the app sent are checked by searching the printer's log text.
 */
package com.quadanor.mobile.activity.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.host.Host;
import com.quadanor.mobile.PrinterRegistry;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.fragment.dialog.CancelPrintDialogFragment;
import com.quadanor.mobile.fragment.dialog.ChangeFilamentDialogFragment;
import com.quadanor.mobile.fragment.dialog.LoadFilamentDialogFragment;
import com.quadanor.mobile.fragment.dialog.UnloadFilamentDialogFragment;
import com.quadanor.mobile.fragment.notification.CancellingFragment;
import com.quadanor.mobile.fragment.notification.IdlePrinterFragment;
import com.quadanor.mobile.fragment.notification.LoadFilamentFragment;
import com.quadanor.mobile.fragment.notification.PrintCompleteStatusFragment;
import com.quadanor.mobile.fragment.notification.PrinterErrorFragment;
import com.quadanor.mobile.fragment.notification.PrintingProgressFragment;
import com.quadanor.standin.CloudStandIn;
import com.quadanor.standin.PrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterStatusActivityTest {
    private QuadaNorMobileApp app;
    private CloudStandIn cloud;
    private PrinterStandIn printer;
    /**
     * Every controller that open() built, in order of opening; leaveAndReturn acts on the last
     * one, and tearDown destroys them all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The test application must be a QuadaNorMobileApp; if it is not, the cast throws before
        // any test runs.
        app = (QuadaNorMobileApp) RuntimeEnvironment.getApplication();
        cloud = Host.startCloud(app);
        // If sign-in fails, every test stops here.
        assertTrue(Host.signIn(app));
        // Needs the OAuth token from the sign-in just above, so it has to come after signIn; the
        // returned value is not used here, although awayFromTheLan reads its default printer.
        Host.restartPrinters(app, "maker", app.getUserManager().getOAuthToken());
        // Later assertions rely on the id "QN-5001" and the name "Workshop Replicator": the action
        // bar title, the relayed session "maker QN-5001", and the reflector's machine name.
        printer = Host.startPrinter(app, "QN-5001", "Workshop Replicator", "platypus", "1.8.0");
    }

    /** The screens close, so that none is left listening to the next test's printer. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Runs the lifecycle in order, so each screen unregisters whatever it set up while
            // resuming and creating.
            screen.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and first
        // fragments exist when it returns.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The stand-in, found on the LAN and authorized, becomes the default printer. */
    private void authorizePrinter() {
        // Builds the Printer the way a discovery record would arrive, from the printer's
        // describe() JSON parsed by Gson; it is registered and also passed to the confirm screen
        // as an extra.
        Printer found = new Gson().fromJson(printer.describe().toString(), Printer.class);
        PrinterRegistry.register(found);
        ConfirmConnectionActivity confirm = open(ConfirmConnectionActivity.class,
                new Intent(app, ConfirmConnectionActivity.class).putExtra("EXTRA_PRINTER", found));
        confirm.findViewById(R.id.use_printer_button).performClick();
        // The confirm screen only finishes once the tap has been handled; the limit is 15 seconds.
        assertTrue(Host.waitFor(confirm::isFinishing, 15000));
    }

    /** The status screen, once it shows the idle printer. */
    private PrinterStatusActivity openStatus() {
        PrinterStatusActivity status = open(PrinterStatusActivity.class, new Intent(app, PrinterStatusActivity.class));
        // Callers therefore start from the idle state, not from the connecting view.
        assertTrue(Host.waitFor(() -> screen(status) instanceof IdlePrinterFragment, 15000));
        return status;
    }

    /** The user leaves the last screen opened and comes back to it. */
    private void leaveAndReturn() {
        // Pausing and resuming makes the screen run its resume path again; the reauthorize and
        // retry tests depend on that path.
        screens.get(screens.size() - 1).pause().resume();
    }

    private static Fragment screen(PrinterStatusActivity status) {
        // Returns null until a state fragment has been added, so the instanceof checks used in
        // waits simply stay false.
        return status.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    private static String text(PrinterStatusActivity status, int id) {
        // Throws if the view is missing or is not a TextView.
        return ((TextView) status.findViewById(id)).getText().toString();
    }

    /** Starts a print on the stand-in and waits until the status screen shows it printing. */
    private PrintingProgressFragment printing(PrinterStatusActivity status) {
        // This becomes the first entry of printer.prints;
        // completeScreenShowsTheCameraAndPrintsAgain expects the reprint as the second.
        printer.beginPrint("print", "bracket.quadanor");
        // Waits for the progress circle to leave "0%" as well as for the fragment, so that
        // progress updates are arriving before a test taps pause or cancel.
        assertTrue(Host.waitFor(() -> screen(status) instanceof PrintingProgressFragment
                && !"0%".equals(screen(status).getView().findViewById(R.id.circle_progress).getContentDescription().toString()), 15000));
        return (PrintingProgressFragment) screen(status);
    }

    private static DialogFragment dialog(PrinterStatusActivity status, String tag) {
        // A fixed 100 ms pause, because the condition is never true, so the dialog fragment's
        // transaction is committed before the lookup by tag; if nothing is found the result is
        // null.
        Host.waitFor(() -> false, 100);
        return (DialogFragment) status.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static boolean showsCameraFrame(ImageView camera) {
        Drawable frame = camera.getDrawable();
        // A frame counts only if it is a bitmap exactly CAMERA_WIDTH wide, so a placeholder
        // drawable of any other size is not mistaken for camera output.
        return frame instanceof BitmapDrawable
                && ((BitmapDrawable) frame).getBitmap().getWidth() == PrinterStandIn.CAMERA_WIDTH;
    }

    @Test
    public void printShowsItsProgressAndCameraAndThenTheCompleteScreen() {
        authorizePrinter();
        PrinterStatusActivity status = openStatus();
        // The title is the printer name given in setUp.
        assertEquals("Workshop Replicator", status.getSupportActionBar().getTitle().toString());

        PrintingProgressFragment progress = printing(status);
        // The detail shows the file name, here "bracket.quadanor", starting with "bracket".
        assertTrue(text(status, R.id.printing_detail).startsWith("bracket"));
        assertTrue(Host.waitFor(() -> showsCameraFrame((ImageView) progress.getView().findViewById(R.id.cameraImageView)), 10000));
        // A longer limit, because the print has to run to its end before the complete state
        // arrives.
        assertTrue(Host.waitFor(() -> screen(status) instanceof PrintCompleteStatusFragment, 20000));
        assertTrue(Host.texts(screen(status).getView()).contains("Finished printing BRACKET"));
        // Only the state shown is told the camera frames, none of those it replaced.
        assertEquals(1, PrinterManager.getInstance().getPrinterClient().countObservers());

        // On the complete screen the cancel button reads OK; tapping it sends
        // acknowledge_completed and brings the idle state back.
        assertEquals(app.getString(R.string.alert_ok), text(status, R.id.cancel_button_title));
        status.findViewById(R.id.btn_printing_cancel).performClick();
        assertTrue(Host.waitFor(() -> screen(status) instanceof IdlePrinterFragment, 10000));
        assertTrue(printer.log.toString().contains("acknowledge_completed"));
    }

    @Test
    public void printPausesAndResumes() {
        authorizePrinter();
        PrinterStatusActivity status = openStatus();
        printing(status);

        // The first tap suspends the print: the elapsed time reads Paused and the button title
        // changes to Resume.
        status.findViewById(R.id.btn_printing_pause).performClick();
        assertTrue(Host.waitFor(() -> screen(status) instanceof PrintingProgressFragment
                && text(status, R.id.elapsed_time).equals(app.getString(R.string.paused)), 10000));
        assertEquals(app.getString(R.string.resume), text(status, R.id.pause_button_title));

        // The second tap on the same button resumes the print and restores the Pause title.
        status.findViewById(R.id.btn_printing_pause).performClick();
        assertTrue(Host.waitFor(() -> screen(status) instanceof PrintingProgressFragment
                && !text(status, R.id.elapsed_time).equals(app.getString(R.string.paused)), 10000));
        assertEquals(app.getString(R.string.pause), text(status, R.id.pause_button_title));
        String log = printer.log.toString();
        // Compares where the first suspend and the first resume appear in the log, so the requests
        // are shown to have been sent in that order.
        assertTrue(log.indexOf("\"method\":\"suspend\"") < log.indexOf("\"method\":\"resume\""));
    }

    @Test
    public void printIsCancelledOnceTheDialogIsConfirmed() {
        authorizePrinter();
        PrinterStatusActivity status = openStatus();
        printing(status);

        status.findViewById(R.id.btn_printing_cancel).performClick();
        // The cancel tap only opens a confirmation; the print is cancelled after its positive
        // button is clicked.
        AlertDialog confirm = (AlertDialog) dialog(status, CancelPrintDialogFragment.TAG).getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cancelling state is awaited first and the idle state second, so the passing state is
        // seen in between.
        assertTrue(Host.waitFor(() -> screen(status) instanceof CancellingFragment, 10000));
        assertTrue(Host.waitFor(() -> screen(status) instanceof IdlePrinterFragment, 10000));
        assertTrue(printer.log.toString().contains("\"method\":\"cancel\""));
    }

    @Test
    public void errorIsShownAndAcknowledgedLeavingThePrintPaused() {
        authorizePrinter();
        PrinterStatusActivity status = openStatus();
        printing(status);

        // The printer reports error 81, and the error screen's message carries that number.
        printer.fail(81);
        assertTrue(Host.waitFor(() -> screen(status) instanceof PrinterErrorFragment, 10000));
        assertEquals("Filament jam detected (Error 81)", text(status, R.id.error_textview));
        assertEquals(app.getString(R.string.alert_ok), text(status, R.id.cancel_button_title));

        // Here the OK button acknowledges the failure (acknowledge_failure); the print returns
        // paused rather than cancelled.
        status.findViewById(R.id.btn_printing_cancel).performClick();
        assertTrue(Host.waitFor(() -> screen(status) instanceof PrintingProgressFragment
                && text(status, R.id.elapsed_time).equals(app.getString(R.string.paused)), 10000));
        assertTrue(printer.log.toString().contains("acknowledge_failure"));
    }

    @Test
    public void filamentLoadsThroughItsDialogsAndAnUnloadEndsOnItsDoneScreen() {
        authorizePrinter();
        PrinterStatusActivity status = openStatus();

        // Idle: load filament, then done once it comes out of the nozzle.
        status.findViewById(R.id.btn_printing_filament).performClick();
        // The change-filament dialog's load row opens the load dialog, and its neutral button
        // starts the load.
        dialog(status, ChangeFilamentDialogFragment.TAG).getDialog().findViewById(R.id.load_filament).performClick();
        ((AlertDialog) dialog(status, LoadFilamentDialogFragment.TAG).getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(Host.waitFor(() -> screen(status) instanceof LoadFilamentFragment
                && text(status, R.id.cancel_button_title).equals(app.getString(R.string.done)), 10000));
        // Tapping Done ends the load and returns to idle.
        status.findViewById(R.id.btn_printing_cancel).performClick();
        assertTrue(Host.waitFor(() -> screen(status) instanceof IdlePrinterFragment, 10000));
        assertTrue(printer.log.toString().contains("\"method\":\"load_filament\""));

        // A paused print: unload filament, which ends on the unload done screen.
        printing(status);
        status.findViewById(R.id.btn_printing_pause).performClick();
        // Resume shows while the print is still suspending; the filament button waits for it to be suspended.
        assertTrue(Host.waitFor(() -> text(status, R.id.pause_button_title).equals(app.getString(R.string.resume))
                && status.findViewById(R.id.btn_printing_filament).isEnabled(), 10000));
        status.findViewById(R.id.btn_printing_filament).performClick();
        dialog(status, ChangeFilamentDialogFragment.TAG).getDialog().findViewById(R.id.unload_filament).performClick();
        ((AlertDialog) dialog(status, UnloadFilamentDialogFragment.TAG).getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // A one-element array, because a lambda can only capture effectively final locals, so the
        // array lets the wait store the intent it found.
        Intent[] done = new Intent[1];
        // getNextStartedActivity takes the started intent off the queue, so the wait holds on to
        // it instead of asking for it a second time.
        assertTrue(Host.waitFor(() -> (done[0] = shadowOf(status).getNextStartedActivity()) != null, 15000));
        assertEquals("com.quadanor.mobile.action.ACTION_UNLOAD_FILAMENT_DONE", done[0].getAction());
        assertTrue(printer.log.toString().contains("\"method\":\"unload_filament\""));

        // Resolving through the package manager checks that the manifest sends this action to
        // FilamentUnloadingDoneActivity.
        ResolveInfo info = app.getPackageManager().resolveActivity(done[0], 0);
        assertEquals(FilamentUnloadingDoneActivity.class.getName(), info.activityInfo.name);
        FilamentUnloadingDoneActivity doneScreen = open(FilamentUnloadingDoneActivity.class, done[0]);
        // On the done screen pause is disabled, and the done button finishes the screen.
        assertFalse(doneScreen.findViewById(R.id.btn_printing_pause).isEnabled());
        doneScreen.findViewById(R.id.btn_printing_done).performClick();
        assertTrue(doneScreen.isFinishing());
    }

    @Test
    public void completeScreenShowsTheCameraAndPrintsAgain() {
        authorizePrinter();
        // Stored before the status screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("PREF_KEY_LAYOUT_ID", 4001).apply();
        PrinterStatusActivity status = openStatus();
        printing(status);
        assertTrue(Host.waitFor(() -> screen(status) instanceof PrintCompleteStatusFragment, 20000));

        // Extras shaped like those of a print-complete notification; the print time of 1200 is
        // shown as 00:20:00, that is 1200 / 60 = 20 minutes.
        Intent pushed = new Intent(app, PrintCompleteActivity.class)
                .putExtra("EXTRA_PRINTER_UUID", "QN-5001")
                .putExtra("EXTRA_FILENAME", "bracket")
                .putExtra("EXTRA_PRINT_TIME", 1200);
        PrintCompleteActivity complete = open(PrintCompleteActivity.class, pushed);
        assertTrue(Host.texts(complete.findViewById(R.id.container)).contains("Finished printing BRACKET"));
        assertTrue(Host.texts(complete.findViewById(R.id.container)).contains("00:20:00"));
        assertTrue(Host.waitFor(() -> showsCameraFrame((ImageView) complete.findViewById(R.id.cameraImageView)), 10000));

        // Reprint finishes this screen and starts PrinterStatusActivity, as the next two
        // assertions check.
        complete.findViewById(R.id.btn_printing_reprint).performClick();
        assertTrue(complete.isFinishing());
        assertEquals(PrinterStatusActivity.class.getName(), shadowOf(complete).getNextStartedActivity().getComponent().getClassName());
        // The first entry came from printing(); the second is the reprint of the same file.
        assertTrue(Host.waitFor(() -> printer.prints.size() == 2, 10000));
        assertEquals("print_again bracket.quadanor", printer.prints.get(1));
        // The status screen opened earlier in this test shows progress again.
        assertTrue(Host.waitFor(() -> screen(status) instanceof PrintingProgressFragment, 10000));
    }

    @Test
    public void printerSwitchedOffWhileTheAppReauthorizesIsConnectedOnceBackOn() throws Exception {
        authorizePrinter();
        openStatus();
        // Off: the session ends, and coming back to the screen reauthorizes in vain.
        printer.stop();
        // A fixed one-second wait so the printer's loss is noticed before the user comes back.
        Host.waitFor(() -> false, 1000);
        leaveAndReturn();
        Host.waitFor(() -> false, 1000);
        printer.start();
        // This second return, after the printer is back, is the one that has to connect;
        // hasClients shows that it did.
        leaveAndReturn();
        assertTrue(Host.waitFor(printer::hasClients, 15000));
    }

    /** Restarted away from home, the saved printer is reached through the cloud. */
    private Printer awayFromTheLan() throws Exception {
        // The cloud has to list the printer under "maker" before wifi is dropped, or the restarted
        // printer list would not contain it.
        authorizePrinter();
        assertTrue(Host.waitFor(() -> cloud.registeredDevices("maker").contains("QN-5001"), 10000));
        Host.leaveWifi(app);
        // Restarting the printers after leaving wifi rebuilds the default printer, and it has to
        // come back as not on the LAN.
        Printer remote = Host.restartPrinters(app, "maker", app.getUserManager().getOAuthToken()).getDefaultPrinter();
        assertFalse(remote.isOnLAN());
        // The refresh result is ignored; the wait below checks its effect, which is that the
        // printer is reachable on the reflector.
        app.getThingiverseClient().refreshPrinters((e, ok) -> { });
        assertTrue(Host.waitFor(remote::isOnReflector, 10000));
        return remote;
    }

    @Test
    public void reflectorCallThatFailedIsMadeAgainOnReturn() throws Exception {
        awayFromTheLan();
        // The reflector is down when the screen opens, and up again when the user comes back.
        cloud.callsUnavailable = true;
        // Opened directly, without waiting for the idle state the way openStatus does.
        open(PrinterStatusActivity.class, new Intent(app, PrinterStatusActivity.class));
        Host.waitFor(() -> false, 1000);
        cloud.callsUnavailable = false;
        // Coming back to the screen has to repeat the failed call, and the relayed session then
        // appears.
        leaveAndReturn();
        assertTrue(Host.waitFor(() -> cloud.relayedSessions.contains("maker QN-5001"), 15000));
    }

    @Test
    public void printerAwayFromTheLanIsWatchedThroughTheReflector() throws Exception {
        Printer remote = awayFromTheLan();
        PrinterStatusActivity status = openStatus();
        // By the time openStatus returns, the session has already been relayed through the cloud.
        assertTrue(cloud.relayedSessions.contains("maker QN-5001"));
        printing(status);
        // While the print runs, the remote printer receives a reflector status whose machine name
        // is the printer's name.
        assertTrue(Host.waitFor(() -> remote.getReflectorStatus() != null, 10000));
        assertEquals("Workshop Replicator", remote.getReflectorStatus().machineName);
    }
}
