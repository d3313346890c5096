/*
 * Robolectric tests of the printer utilities opened from the status screen. Each test starts a
 * printer with a given name and type, authorizes it, opens the status screen and its utilities
 * list, then taps rows by position and checks the fragment that opens against the printer's
 * recorded requests and fields. Before the screens ask for a printer answer, heard() registers a
 * receiver for the matching local broadcast, and the test waits for it before asserting. Row
 * positions follow the six-row list checked in theUtilitiesOpenAndShowThePrinter; a "moose"
 * printer's list has seven rows.
 */
package com.quadanor.mobile.fragment.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.host.Host;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.printing.PrinterStatusActivity;
import com.quadanor.mobile.fragment.notification.IdlePrinterFragment;
import com.quadanor.mobile.widget.ListItem;
import com.quadanor.standin.PrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** The printer utilities of the status screen, on the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesFragmentTest {
    private QuadaNorMobileApp app;
    private PrinterStandIn printer;
    /**
     * Remains null if a test fails before openUtilities, which is why tearDown checks it.
     */
    private ActivityController<PrinterStatusActivity> status;

    @Before
    public void setUp() throws Exception {
        app = (QuadaNorMobileApp) RuntimeEnvironment.getApplication();
        Host.startCloud(app);
        assertTrue(Host.signIn(app));
        // Needs the token from the sign-in just above.
        Host.restartPrinters(app, "maker", app.getUserManager().getOAuthToken());
    }

    /** The status screen closes, so that none is left listening to the next test's printer. */
    @After
    public void tearDown() {
        if (status != null) {
            status.pause().stop().destroy();
        }
    }

    /** A printer on the phone's network that the user authorized, now the default and connected. */
    private void usePrinter(String name, String type) throws Exception {
        // authorize must succeed, or the test stops before any screen opens.
        printer = Host.startPrinter(app, "QN-00A0B1C2D3E4", name, type, "1.8.0");
        assertTrue(Host.authorize(app, printer));
    }

    /**
     * The status screen with its utilities open, once its session asked the printer who it is and
     * the utilities know whether the printer has a Z calibration routine.
     */
    private PrinterStatusActivity openUtilities() {
        // Registered before the screen is built, so the broadcast cannot arrive before anyone
        // listens for it.
        AtomicBoolean routineKnown = heard("z_routine_available");
        status = Robolectric.buildActivity(PrinterStatusActivity.class).setup();
        PrinterStatusActivity screen = status.get();
        // The session has asked the printer for its system information.
        assertTrue(Host.waitFor(() -> printer.log.toString().contains("get_system_information"), 15000));
        // The printer's first state replaces whatever the screen shows, so the utilities open after it.
        assertTrue(Host.waitFor(() -> screen.findViewById(R.id.fragment_connecting).getVisibility() == View.GONE, 10000));
        screen.findViewById(R.id.btn_printing_utilities).performClick();
        // The utilities list can then reflect whether the routine is there.
        assertTrue(Host.waitFor(routineKnown::get, 10000));
        return screen;
    }

    /** True once the app has broadcast the action (a printer's answer that a screen waits for). */
    private AtomicBoolean heard(String action) {
        AtomicBoolean heard = new AtomicBoolean();
        // The receiver stays registered after the broadcast, and any later broadcast of the same
        // action keeps the flag true; a second wait therefore needs a new call.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.set(true);
            }
        }, new IntentFilter(action));
        return heard;
    }

    /** Taps a row of the list the screen shows and gives the screen that opens. */
    private static Fragment tap(PrinterStatusActivity screen, int row) {
        // Waits for the list to have rows, then clicks with the position used as the id as well.
        assertTrue(Host.waitFor(() -> rows(screen).getChildCount() > 0, 5000));
        rows(screen).performItemClick(null, row, row);
        // A fixed 100 ms pause so the fragment transaction started by the click has been
        // committed.
        Host.waitFor(() -> false, 100);
        return shown(screen);
    }

    private static ListView rows(PrinterStatusActivity screen) {
        // Null while the utilities list is not shown; back() uses that to tell whether it has to
        // reopen the list.
        return (ListView) screen.findViewById(R.id.listView);
    }

    /** The titles of the rows. */
    private static List<String> titles(PrinterStatusActivity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(screen).getCount(); i++) {
            // Every row of the utilities list is assumed to be a ListItem; any other item would
            // throw here.
            titles.add(((ListItem) rows(screen).getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private static Fragment shown(PrinterStatusActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Goes back to the utilities list (opened again if the status screen moved on to the printer's state). */
    private static void back(PrinterStatusActivity screen) {
        screen.onBackPressed();
        Host.waitFor(() -> false, 100);
        // The status screen may have replaced the list with the printer's state, so the utilities
        // are opened again from their button.
        if (rows(screen) == null) {
            screen.findViewById(R.id.btn_printing_utilities).performClick();
            Host.waitFor(() -> rows(screen) != null, 5000);
        }
    }

    @Test
    public void theUtilitiesOpenAndShowThePrinter() throws Exception {
        usePrinter("Workshop Replicator", "platypus");
        PrinterStatusActivity screen = openUtilities();
        // The platypus printer's list; later tests tap these rows by position, such as 3 for the
        // Z-axis offset and 5 for stopping monitoring.
        assertEquals(Arrays.asList("Printer Info", "Cloud Services", "Smart Extruder", "Z-Axis Offset",
                "Filament Error Detection", "Stop Monitoring"), titles(screen));

        View info = tap(screen, 0).getView();
        assertTrue(PrinterInfoFragment.class.getName(), shown(screen) instanceof PrinterInfoFragment);
        JsonObject firmware = printer.describe().getAsJsonObject("firmware_version");
        // The version is assembled as major.minor.bugfix.build from the printer's firmware_version
        // object, the form the info screen is expected to show.
        String version = firmware.get("major").getAsString() + "." + firmware.get("minor").getAsString() + "."
                + firmware.get("bugfix").getAsString() + "." + firmware.get("build").getAsString();
        assertTrue(Host.waitFor(() -> Host.texts(info).containsAll(Arrays.asList(
                "Workshop Replicator", PrinterStandIn.IP, version, app.getString(R.string.attached), "WIFI")), 10000));
        assertEquals(app.getString(R.string.printer_info_title), screen.getSupportActionBar().getTitle());

        // Back: the status screen shows the idle printer, with its buttons.
        screen.onBackPressed();
        assertTrue(Host.waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof IdlePrinterFragment
                && screen.findViewById(R.id.fragment_connecting).getVisibility() == View.GONE, 10000));
        // The filament button has its click listener again after coming back from the utilities.
        assertTrue(screen.findViewById(R.id.btn_printing_filament).hasOnClickListeners());
    }

    @Test
    public void cloudServicesAreSwitchedOffAndReadBackOff() throws Exception {
        usePrinter("Workshop Replicator", "platypus");
        PrinterStatusActivity screen = openUtilities();
        // Registered before the tap, so the reflector data the screen requests on opening is
        // caught; the switch reflects it once it arrives.
        AtomicBoolean status = heard("Send Reflector Data");
        Switch reflector = (Switch) tap(screen, 1).getView().findViewById(R.id.switch1);
        assertTrue(Host.waitFor(status::get, 10000));
        assertTrue(printer.log.toString(), reflector.isChecked());

        reflector.setChecked(false);
        // Turning the switch off sends the change to the printer, whose reflectorEnabled field
        // becomes false.
        assertTrue(Host.waitFor(() -> !printer.reflectorEnabled, 10000));

        back(screen);
        // A new receiver, because the first flag is already true and would not wait for the
        // reopened screen's answer.
        AtomicBoolean again = heard("Send Reflector Data");
        Switch reopened = (Switch) tap(screen, 1).getView().findViewById(R.id.switch1);
        assertTrue(Host.waitFor(again::get, 10000));
        assertFalse(reopened.isChecked());
    }

    @Test
    public void aZOffsetChosenIsSetAndReadBack() throws Exception {
        usePrinter("Workshop Replicator", "platypus");
        PrinterStatusActivity screen = openUtilities();
        // Row 3 opens the offset selection list, and its row 0 opens the offset screen.
        assertTrue(tap(screen, 3) instanceof ZAxisOffsetSelectionFragment);
        AtomicBoolean range = heard("Send Available Z Offset Adjustment");
        View offset = tap(screen, 0).getView();
        assertTrue(Host.waitFor(range::get, 10000));
        TextView display = (TextView) offset.findViewById(R.id.currentOffsetDisplay);
        // Before a choice is made the display shows the default format with zero.
        assertEquals(app.getString(R.string.offest_value_default, 0f), display.getText().toString());

        offset.findViewById(R.id.currentOffsetDisplayContainer).performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> labels = Arrays.asList(shadowOf(choices).getItems());
        // Picks the item by its label, so the test does not depend on where the item sits in the
        // list.
        shadowOf(choices).clickOnItem(labels.indexOf("+0.30 mm"));
        assertEquals(app.getString(R.string.offest_value_pos, 0.3f), display.getText().toString());
        // Nothing reaches the printer until apply is tapped; then set_z_adjusted_offset is logged.
        offset.findViewById(R.id.applyChangesButton).performClick();
        assertTrue(Host.waitFor(() -> printer.log.toString().contains("set_z_adjusted_offset"), 10000));

        back(screen);
        AtomicBoolean current = heard("Send Z Offset");
        View reopened = tap(screen, 0).getView();
        assertTrue(Host.waitFor(current::get, 10000));
        // Reopened, the screen reads the printer's offset back and shows +0.30.
        assertEquals(app.getString(R.string.offest_value_pos, 0.3f),
                ((TextView) reopened.findViewById(R.id.currentOffsetDisplay)).getText().toString());
    }

    @Test
    public void aRangeOffTheTenthsGivesEvenStepsAroundOneDefault() throws Exception {
        usePrinter("Workshop Replicator", "platypus");
        // Set before the utilities open, so this is the range the printer reports.
        printer.zOffsetRange = 1.25f;
        PrinterStatusActivity screen = openUtilities();
        tap(screen, 3);
        AtomicBoolean range = heard("Send Available Z Offset Adjustment");
        View offset = tap(screen, 0).getView();
        assertTrue(Host.waitFor(range::get, 10000));
        offset.findViewById(R.id.currentOffsetDisplayContainer).performClick();
        List<String> labels = new ArrayList<>();
        for (CharSequence label : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) {
            labels.add(label.toString());
        }
        // 1.25 is not a whole number of tenths, so the steps run from -1.20 to +1.20 in 0.10 mm:
        // 12 below zero, zero at index 12, and 12 above, 25 labels in all.
        assertEquals(25, labels.size());
        assertEquals(Arrays.asList("-1.20 mm (closest)", "0.0 mm (default)", "+0.10 mm (further)", "+1.20 mm (furthest)"),
                Arrays.asList(labels.get(0), labels.get(12), labels.get(13), labels.get(24)));
    }

    /** The utility screens' receivers among those registered. */
    private static long listening(Map<?, ?> receivers) {
        // Counts receivers whose class lies in the calibration package, which holds the utility
        // screens and also this test's own heard() receivers; the baseline is therefore taken
        // after openUtilities has registered its receiver.
        String screens = UtilitiesFragment.class.getPackage().getName();
        return receivers.keySet().stream().filter(r -> r.getClass().getName().startsWith(screens)).count();
    }

    @Test
    public void aUtilityScreenLeftListensNoMore() throws Exception {
        usePrinter("Workshop Replicator", "platypus");
        PrinterStatusActivity screen = openUtilities();
        Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        Map<?, ?> receivers = (Map<?, ?>) field.get(LocalBroadcastManager.getInstance(app));
        long before = listening(receivers);
        // Opens the offset selection and its row 1, then goes back twice to the utilities list.
        tap(screen, 3);
        tap(screen, 1);
        back(screen);
        back(screen);
        // Opens and leaves rows 0, 1 and 2 in turn; each screen has to unregister its receivers
        // when it is left.
        for (int row = 0; row < 3; row++) {
            tap(screen, row);
            back(screen);
        }
        assertTrue(Host.waitFor(() -> listening(receivers) == before, 5000));
    }

    @Test
    public void homingRunsUntilItsStatusSaysDone() throws Exception {
        usePrinter("Workshop Replicator", "platypus");
        PrinterStatusActivity screen = openUtilities();
        tap(screen, 3);
        Button homing = (Button) tap(screen, 1).getView().findViewById(R.id.run_homing_calibration_button);
        homing.performClick();
        // Right after the click the button reads in progress and is disabled, until the printer's
        // status says the homing is done.
        assertEquals(app.getString(R.string.homing_in_progress), homing.getText().toString());
        assertFalse(homing.isEnabled());
        assertTrue(Host.waitFor(() -> app.getString(R.string.homing_complete).equals(homing.getText().toString()), 10000));
    }

    @Test
    public void attachingTheExtruderLoadsThePrintTool() throws Exception {
        usePrinter("Workshop Replicator", "platypus");
        // Set before the utilities open, so the extruder screen starts in the detached state with
        // its load button visible.
        printer.toolPresent = false;
        PrinterStatusActivity screen = openUtilities();
        View extruder = tap(screen, 2).getView();
        Button load = (Button) extruder.findViewById(R.id.button);
        assertTrue(Host.waitFor(() -> load.getVisibility() == View.VISIBLE, 10000));
        assertTrue(Host.texts(extruder).contains(app.getString(R.string.smart_extruder_detached_title)));

        load.performClick();
        assertTrue(Host.waitFor(() -> load.getVisibility() == View.GONE, 10000));
        assertTrue(Host.texts(extruder).contains(app.getString(R.string.smart_extruder_attached_title)));
        // The load tap attaches the tool on the printer, and the screen changes to the attached
        // title.
        assertTrue(printer.toolPresent);
    }

    @Test
    public void filamentErrorDetectionIsTurnedOffAndOn() throws Exception {
        usePrinter("Workshop Replicator", "platypus");
        PrinterStatusActivity screen = openUtilities();
        Switch detection = (Switch) tap(screen, 4).getView().findViewById(R.id.switch1);
        assertTrue(detection.isChecked());

        detection.setChecked(false);
        // Switching detection off makes the printer's latest notification list filament_slip among
        // the disabled errors.
        assertTrue(Host.waitFor(() -> app.getPrinterClient().getLatestPrinterNotification().getDisabledErrors()
                .contains("filament_slip"), 10000));
        back(screen);
        detection = (Switch) tap(screen, 4).getView().findViewById(R.id.switch1);
        // Reopened, the switch reads the setting back as off.
        assertFalse(detection.isChecked());

        detection.setChecked(true);
        // Switching detection back on leaves no disabled errors, and a reopened switch reads on.
        assertTrue(Host.waitFor(() -> app.getPrinterClient().getLatestPrinterNotification().getDisabledErrors()
                .isEmpty(), 10000));
        back(screen);
        assertTrue(((Switch) tap(screen, 4).getView().findViewById(R.id.switch1)).isChecked());
    }

    @Test
    public void aZ18LowersItsBuildPlate() throws Exception {
        usePrinter("Shop Z18", "moose");
        PrinterStatusActivity screen = openUtilities();
        // The "moose" printer has one row more than the six-row platypus list, and the lower-plate
        // row sits at position 5.
        assertEquals(7, titles(screen).size());
        assertEquals(app.getString(R.string.lower_plate_title), titles(screen).get(5));
        tap(screen, 5).getView().findViewById(R.id.button).performClick();
        // The button parks the build plate on the printer exactly once.
        assertTrue(Host.waitFor(() -> printer.parks == 1, 10000));
    }

    @Test
    public void stoppingMonitoringStopsTheClientAndClosesTheScreen() throws Exception {
        usePrinter("Workshop Replicator", "platypus");
        // Turned on first, so the test can show that stopping monitoring turns the camera off.
        app.getPrinterManager().setCameraRunning(true);
        PrinterStatusActivity screen = openUtilities();
        assertTrue(printer.hasClients());
        // Row 5 on this printer stops monitoring, and it opens a confirmation that names the
        // printer.
        tap(screen, 5);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).toString(),
                Host.texts(dialog.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("Workshop Replicator")));
        // Confirming finishes the screen, disconnects from the printer, stops the camera and saves
        // monitoring_stopped as true in the "Prefs" preferences.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(screen::isFinishing, 5000));
        assertTrue(Host.waitFor(() -> !printer.hasClients(), 10000));
        assertFalse(app.getPrinterManager().getCameraRunning());
        assertTrue(app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("monitoring_stopped", false));
    }
}
