/*
 * Robolectric tests that run the printer setup wizard against a signed-in cloud, one
 * PrinterStandIn named QN-7001 and, per test, a WifiRadio listing the networks in range. Each test
 * opens the printer list, starts the wizard from it, and walks its screens by waiting for a
 * fragment class in a container and pressing that fragment's next button. The printer list
 * receives each finished screen's result by hand under the intent it started, and it then starts
 * the next activity of the chain: wizard, network configuration, preparation, status. The tests
 * check the phone's Wi-Fi network, the printer's state and SetupSession. Every activity built
 * through open is kept in screens so that tearDown can close it.
 */
package com.quadanor.mobile.activity.first.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quadanor.api.printing.PrinterManager;
import com.quadanor.host.Host;
import com.quadanor.host.WifiRadio;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;
import com.quadanor.mobile.activity.printing.PrinterListActivity;
import com.quadanor.mobile.activity.printing.PrinterStatusActivity;
import com.quadanor.mobile.fragment.firstrun.printer.ConnectToHotspotFragment;
import com.quadanor.mobile.fragment.firstrun.printer.ConnectedFragment;
import com.quadanor.mobile.fragment.firstrun.printer.ConnectedToWifiFragment;
import com.quadanor.mobile.fragment.firstrun.printer.FeedFilamentFragment;
import com.quadanor.mobile.fragment.firstrun.printer.LoadFilamentCompleteFragment;
import com.quadanor.mobile.fragment.firstrun.printer.LoadFilamentIntroFragment;
import com.quadanor.mobile.fragment.firstrun.printer.LoadingPrintToolCompleteFragment;
import com.quadanor.mobile.fragment.firstrun.printer.LoadingPrintToolErrorFragment;
import com.quadanor.mobile.fragment.firstrun.printer.LoadingPrintToolFragment;
import com.quadanor.mobile.fragment.firstrun.printer.LoadingPrintToolIntroFragment;
import com.quadanor.mobile.fragment.firstrun.printer.SelectPrinterFragment;
import com.quadanor.mobile.fragment.firstrun.printer.SetPrinterNameFragment;
import com.quadanor.mobile.fragment.firstrun.printer.SetupCompleteFragment;
import com.quadanor.mobile.fragment.firstrun.printer.TestPrintIntroFragment;
import com.quadanor.mobile.fragment.firstrun.printer.ZCalibrationCompleteFragment;
import com.quadanor.mobile.fragment.firstrun.printer.ZCalibrationIntroFragment;
import com.quadanor.mobile.fragment.notification.IdlePrinterFragment;
import com.quadanor.mobile.fragment.printers.DiscoveredPrintersFragment;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The printer setup wizard, from the printer list's setup header, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSetupTest {
    private QuadaNorMobileApp app;
    private CloudStandIn cloud;
    private PrinterStandIn printer;
    /**
     * Set only by tests that start a radio, which is why tearDown checks for null.
     */
    private WifiRadio radio;
    /**
     * JUnit builds a new instance for each test, so this list holds only the current test's
     * activities.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (QuadaNorMobileApp) RuntimeEnvironment.getApplication();
        cloud = Host.startCloud(app);
        assertTrue(Host.signIn(app));
        // Reloads the printers for the signed-in user "maker" with the OAuth token just obtained,
        // before the printer is started.
        Host.restartPrinters(app, "maker", app.getUserManager().getOAuthToken());
        printer = Host.startPrinter(app, "QN-7001", "Replicator", "platypus", "1.8.0");
        // "Home Net" needs the password the main test types last, while "Cafe" has an empty one.
        // The network list waits for exactly these two entries.
        printer.accessPoints.put("Home Net", "secret-pass");
        printer.accessPoints.put("Cafe", "");
    }

    /** The screens close, so that none is left listening to the next test's printer. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (radio != null) {
            radio.stop();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The list's setup header starts the wizard; its first screen is built. */
    private FreStartupActivity startWizard(PrinterListActivity list, Intent[] started) {
        // The list shows DiscoveredPrintersFragment only after its own loading, so the wait comes
        // before the header can be found.
        assertTrue(Host.waitFor(() -> list.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof DiscoveredPrintersFragment, 10000));
        list.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.setup_header).performClick();
        // Stored in the caller's array so the main test can later hand the wizard's result back
        // under this same intent.
        started[0] = shadowOf(list).getNextStartedActivity();
        assertEquals(FreStartupActivity.class.getName(), started[0].getComponent().getClassName());
        return open(FreStartupActivity.class, started[0]);
    }

    private static Fragment shown(FragmentActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static boolean waitShown(FragmentActivity activity, int container, Class<?> type) {
        // Each wait here allows a timeout of 20000, longer than the other waits in these tests,
        // because some screens wait on the printer.
        return Host.waitFor(() -> type.isInstance(shown(activity, container)), 20000);
    }

    private static void next(FragmentActivity activity, int container, Class<?> type) {
        // The class's simple name is the failure message, so a stalled wizard reports which screen
        // never came.
        assertTrue(type.getSimpleName(), waitShown(activity, container, type));
        shown(activity, container).getView().findViewById(R.id.next_button).performClick();
    }

    /** Chooses the Replicator+ and goes through its screens to the search for its hotspot. */
    private void findHotspot(FreStartupActivity fre) {
        assertTrue(waitShown(fre, R.id.container, SelectPrinterFragment.class));
        ListView models = (ListView) shown(fre, R.id.container).getView().findViewById(R.id.listView);
        // The list takes clicks once a row has been made.
        models.getAdapter().getView(0, null, models);
        // Row 0 is the model chosen for every test that calls this.
        models.performItemClick(null, 0, 0);
        assertTrue(Host.waitFor(() -> !(shown(fre, R.id.container) instanceof SelectPrinterFragment), 5000));
        // Passing the shown screen's own class means no particular screen is expected here. This
        // only presses next on whatever followed the model choice.
        next(fre, R.id.container, shown(fre, R.id.container).getClass());
        // Waits for a screen whose class name does not start with "Unboxing", presses its next
        // button, and then presses next on ConnectToHotspotFragment, which starts the hotspot
        // search.
        assertTrue(Host.waitFor(() -> !(shown(fre, R.id.container).getClass().getSimpleName().startsWith("Unboxing")), 5000));
        next(fre, R.id.container, shown(fre, R.id.container).getClass());
        next(fre, R.id.container, ConnectToHotspotFragment.class);
    }

    /** Picks the access point at the position of the network screen and answers its password. */
    private void joinNetwork(FragmentActivity network, int position, String password) {
        ListView networks = (ListView) shown(network, R.id.container).getView().findViewById(R.id.listView);
        // The list is usable once it is visible and holds two entries, as many as setUp puts into
        // printer.accessPoints.
        assertTrue(Host.waitFor(() -> networks.getVisibility() == View.VISIBLE && networks.getCount() == 2, 10000));
        networks.performItemClick(null, position, 0);
        // The password prompt is the support library's AlertDialog, unlike the android.app dialogs
        // cast in the tests below.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newPrinterIsSetUpThroughTheThreeScreensAndShownOnTheStatusScreen() throws Exception {
        // Three networks are in range, one of them the printer's hotspot for QN-7001.
        radio = WifiRadio.start(app, "Home Net", "QuadaNor-QN-7001", "Neighbours");
        PrinterListActivity list = open(PrinterListActivity.class, new Intent(app, PrinterListActivity.class));
        Intent[] started = new Intent[1];
        FreStartupActivity fre = startWizard(list, started);

        // The hotspot: the phone leaves home, joins the printer and authorizes itself there.
        findHotspot(fre);
        assertTrue(waitShown(fre, R.id.container, ConnectedFragment.class));
        // The SSID is compared with its surrounding double quotes.
        assertEquals("\"QuadaNor-QN-7001\"", radio.connectedTo());
        // The printer's log shows that the phone authorized itself on the printer while joined to
        // its hotspot.
        assertTrue(printer.log.toString().contains("wifi_fre_authorize"));
        next(fre, R.id.container, ConnectedFragment.class);
        assertTrue(waitShown(fre, R.id.container, SetPrinterNameFragment.class));
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so flags such as capitalisation
        // do not affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) fre.findViewById(R.id.name_edit_text)).getInputType() & InputType.TYPE_MASK_CLASS);
        ((EditText) fre.findViewById(R.id.name_edit_text)).setText("Garage Printer");
        fre.findViewById(R.id.button_next).performClick();
        // Pressing next on the name screen ends the wizard activity with RESULT_OK. The list
        // learns of it only through the next line.
        assertEquals(Activity.RESULT_OK, shadowOf(fre).getResultCode());
        shadowOf(list).receiveResult(started[0], Activity.RESULT_OK, null);

        // The printer joins the home network: a wrong password is reported, then the right one.
        Intent networkIntent = shadowOf(list).getNextStartedActivity();
        FreNetworkConfigurationActivity network = open(FreNetworkConfigurationActivity.class, networkIntent);
        // A wrong password must surface as "Error 902" in the screen's info text, and the screen
        // must stay open for another try.
        joinNetwork(network, 0, "guess");
        assertTrue(Host.waitFor(() -> Host.texts(network.findViewById(R.id.infoText)).toString().contains("Error 902"), 10000));
        joinNetwork(network, 0, "secret-pass");
        assertTrue(Host.waitFor(network::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(network).getResultCode());
        // Only after the right password does the printer report the joined network and the name
        // typed in the wizard.
        assertEquals("Home Net", printer.joinedNetwork);
        assertEquals("Garage Printer", printer.name);
        shadowOf(list).receiveResult(networkIntent, Activity.RESULT_OK, null);

        // The preparation, step by step as the printer reports it.
        Intent prepIntent = shadowOf(list).getNextStartedActivity();
        FrePrepPrinterActivity prep = open(FrePrepPrinterActivity.class, prepIntent);
        int steps = R.id.fragment_placeholder;
        next(prep, steps, ConnectedToWifiFragment.class);
        next(prep, steps, LoadingPrintToolIntroFragment.class);
        assertTrue(waitShown(prep, steps, LoadingPrintToolFragment.class));
        // Makes the current preparation step fail on the printer, so the error screen comes next.
        // Pressing next on it retries the step.
        printer.failSetupStep();
        next(prep, steps, LoadingPrintToolErrorFragment.class);
        next(prep, steps, LoadingPrintToolFragment.class);
        next(prep, steps, LoadingPrintToolCompleteFragment.class);
        // Skip calibration, then go back to it.
        assertTrue(waitShown(prep, steps, ZCalibrationIntroFragment.class));
        // Skipping from the menu jumps past calibration to the filament screen. Pressing back
        // returns to the calibration intro, whose steps are then done normally.
        shadowOf(prep).clickMenuItem(R.id.action_skip);
        assertTrue(waitShown(prep, steps, LoadFilamentIntroFragment.class));
        prep.onBackPressed();
        next(prep, steps, ZCalibrationIntroFragment.class);
        next(prep, steps, ZCalibrationCompleteFragment.class);
        next(prep, steps, LoadFilamentIntroFragment.class);
        next(prep, steps, FeedFilamentFragment.class);
        next(prep, steps, LoadFilamentCompleteFragment.class);
        assertTrue(waitShown(prep, steps, TestPrintIntroFragment.class));
        prep.findViewById(R.id.test_print_skip_button).performClick();
        next(prep, steps, SetupCompleteFragment.class);
        assertEquals(Activity.RESULT_OK, shadowOf(prep).getResultCode());
        assertTrue(prep.isFinishing());
        // Setup done: the new printer is the default, the list opens its status screen, and the
        // phone is back home.
        assertEquals("Garage Printer", PrinterManager.getInstance().getDefaultPrinter().getMachineName());
        shadowOf(list).receiveResult(prepIntent, Activity.RESULT_OK, null);
        Intent status = shadowOf(list).getNextStartedActivity();
        assertEquals(PrinterStatusActivity.class.getName(), status.getComponent().getClassName());
        PrinterStatusActivity screen = open(PrinterStatusActivity.class, status);
        assertTrue(Host.waitFor(() -> shown(screen, R.id.fragment_placeholder) instanceof IdlePrinterFragment, 20000));
        // The failure message is read before the wait begins, so on failure it shows the network
        // at the moment of the call.
        assertTrue(radio.connectedTo(), Host.waitFor(() -> "\"Home Net\"".equals(radio.connectedTo()), 10000));
        // The session ends once setup is done, with the phone back on the home network.
        assertFalse(SetupSession.getInstance().isInProgress());

        // Printers opened again keeps it: device registration knows it as the reflector does.
        assertTrue(Host.waitFor(() -> cloud.registeredDevices("maker").contains("QN-7001"), 10000));
        open(PrinterListActivity.class, new Intent(app, PrinterListActivity.class));
        assertTrue(Host.waitFor(() -> PrinterManager.getInstance().getDefaultPrinter().isOnReflector(), 10000));
        assertEquals(1, PrinterManager.getInstance().getPrinters().size());
    }

    @Test
    public void noHotspotInRangeIsReportedAndThePhoneStaysHome() throws Exception {
        // No printer hotspot is in range this time.
        radio = WifiRadio.start(app, "Home Net", "Neighbours");
        PrinterListActivity list = open(PrinterListActivity.class, new Intent(app, PrinterListActivity.class));
        FreStartupActivity fre = startWizard(list, new Intent[1]);
        findHotspot(fre);
        // Polled because the search that finds nothing reports it only after scanning.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.no_hotspots_detected_dialog)));
        // The phone never left the home network, and the session is no longer in progress.
        assertEquals("\"Home Net\"", radio.connectedTo());
        assertFalse(SetupSession.getInstance().isInProgress());
    }

    @Test
    public void leavingTheWizardOnThePrinterHotspotRestoresTheHomeWifi() throws Exception {
        radio = WifiRadio.start(app, "Home Net", "QuadaNor-QN-7001");
        PrinterListActivity list = open(PrinterListActivity.class, new Intent(app, PrinterListActivity.class));
        FreStartupActivity fre = startWizard(list, new Intent[1]);
        findHotspot(fre);
        assertTrue(waitShown(fre, R.id.container, ConnectedFragment.class));
        assertEquals("\"QuadaNor-QN-7001\"", radio.connectedTo());

        // Pressing back on the hotspot screen asks for confirmation. Its positive button closes
        // the wizard, returns the phone to "Home Net" and resets the session to
        // SELECTING_PRINTER_TYPE.
        fre.onBackPressed();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(fre::isFinishing, 5000));
        assertTrue(Host.waitFor(() -> "\"Home Net\"".equals(radio.connectedTo()), 5000));
        assertEquals(SetupSession.State.SELECTING_PRINTER_TYPE, SetupSession.getInstance().getState());
        assertFalse(SetupSession.getInstance().isInProgress());
    }

    @Test
    public void aRecycledModelRowShowsTheModelOfItsPosition() throws Exception {
        radio = WifiRadio.start(app, "Home Net");
        PrinterListActivity list = open(PrinterListActivity.class, new Intent(app, PrinterListActivity.class));
        FreStartupActivity fre = startWizard(list, new Intent[1]);
        assertTrue(waitShown(fre, R.id.container, SelectPrinterFragment.class));
        ListView models = (ListView) shown(fre, R.id.container).getView().findViewById(R.id.listView);
        // The view made for row 0 is passed back as the recycled view for row 1. The result must
        // contain exactly one text, the name for row 1, with nothing left over from row 0.
        View row = models.getAdapter().getView(1, models.getAdapter().getView(0, null, models), models);
        assertEquals(Arrays.asList(app.getString(R.string.replicator_mini_plus)), Host.texts(row));
    }

    @Test
    public void theFirstScanAsksForLocationAccessAndGoesOnOnceItIsGranted() throws Exception {
        radio = WifiRadio.start(app, "Home Net", "QuadaNor-QN-7001");
        // Starting with coarse location denied makes the first scan ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        PrinterListActivity list = open(PrinterListActivity.class, new Intent(app, PrinterListActivity.class));
        FreStartupActivity fre = startWizard(list, new Intent[1]);
        findHotspot(fre);
        ShadowActivity.PermissionsRequest asked = shadowOf(fre).getLastRequestedPermission();
        assertTrue(asked != null && Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // A new int array holds only zeros, and PackageManager.PERMISSION_GRANTED is 0, so each
        // requested permission is reported granted and the search goes on to the hotspot.
        fre.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertTrue(waitShown(fre, R.id.container, ConnectedFragment.class));
    }

    @Test
    public void aRescanThatFindsNoHotspotEmptiesTheListOfHotspots() throws Exception {
        // Two printer hotspots are in range, so the hotspot list first shows two entries.
        radio = WifiRadio.start(app, "Home Net", "QuadaNor-QN-7001", "QuadaNor-QN-7002");
        PrinterListActivity list = open(PrinterListActivity.class, new Intent(app, PrinterListActivity.class));
        FreStartupActivity fre = startWizard(list, new Intent[1]);
        findHotspot(fre);
        ListView hotspots = (ListView) shown(fre, R.id.container).getView().findViewById(R.id.listView);
        assertTrue(Host.waitFor(() -> hotspots.getVisibility() == View.VISIBLE && hotspots.getCount() == 2, 5000));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = new ArrayList<>(wifi.getScanResults());
        // The scan results are replaced with copies that have every printer hotspot removed, so
        // the next scan finds none.
        results.removeIf(result -> SetupSession.isPrinterHotspot(result.SSID));
        shadowOf(wifi).setScanResults(results);
        // Pressing next scans again. The screen must show its dialog and empty the list rather
        // than keep the two old entries.
        next(fre, R.id.container, ConnectToHotspotFragment.class);
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertEquals(0, hotspots.getCount());
    }

    /** The user closes the wizard while the printer's first probe hangs; that and the next two then fail. */
    @Test
    public void probesThatFailAfterTheWizardClosedLeaveThePhoneHome() throws Exception {
        radio = WifiRadio.start(app, "Home Net", "QuadaNor-QN-7001");
        // The printer is stopped so that its JSON-RPC address is free for the socket below.
        printer.stop();
        // The test takes the printer's JSON-RPC address itself. The wizard's first probe connects
        // here and is accepted but never answered.
        ServerSocket details = PrinterStandIn.listen(ServerSocket::new, new InetSocketAddress(PrinterStandIn.IP, PrinterStandIn.JSONRPC_PORT));
        Socket[] probe = new Socket[1];
        // Accepting on another thread keeps the test free to drive the screens while the probe
        // hangs.
        new Thread(() -> { try { probe[0] = details.accept(); } catch (IOException e) { } }).start();
        PrinterListActivity list = open(PrinterListActivity.class, new Intent(app, PrinterListActivity.class));
        FreStartupActivity fre = startWizard(list, new Intent[1]);
        findHotspot(fre);
        assertTrue(Host.waitFor(() -> probe[0] != null, 10000));
        fre.onBackPressed();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wizard is the last activity added, so it is taken out of screens and destroyed here.
        // tearDown therefore will not close it a second time.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        // With the listener closed, later probes are refused.
        details.close();
        // A linger time of zero makes close reset the connection instead of ending it normally, so
        // the pending probe fails at once.
        probe[0].setSoLinger(true, 0);
        probe[0].close();
        // The failures arrive after the wizard is gone, and they must yield only a toast while
        // leaving the phone on "Home Net".
        assertTrue(Host.waitFor(() -> "Error connecting to hotspot. Please try again!".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("\"Home Net\"", radio.connectedTo());
    }
}
