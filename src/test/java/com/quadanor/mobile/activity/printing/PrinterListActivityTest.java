/*
 * Robolectric tests of the printer list and the printer confirmation screen. They cover
 * authorizing a discovered printer, authorizing a 1.7.0 printer, adding a printer by IP address,
 * seeing a saved printer reached through the cloud after a restart and then removing it, and
 * removing two printers together. They also cover a refresh whose reflector request fails and
 * retrying a confirmation that was left or failed. The tests share the PrinterManager and
 * LANPrintersManager singletons, which hold the default printer and the saved list, and the
 * cloud's registered-device and reflector lists for user "maker". Tests observe the list through
 * shown(), which reports the fragment in the main container. Every screen a test drives is built
 * from the intent the previous screen started.
 */
package com.quadanor.mobile.activity.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.LANPrintersManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.host.Host;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.fragment.dialog.AddPrinterDialogFragment;
import com.quadanor.mobile.fragment.printers.AddPrinterFragment;
import com.quadanor.mobile.fragment.printers.DiscoveredPrintersFragment;
import com.quadanor.mobile.fragment.printers.MyPrintersFragment;
import com.quadanor.standin.CloudStandIn;
import com.quadanor.standin.PrinterStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterListActivityTest {
    /**
     * Robolectric's application for the current test.
     */
    private QuadaNorMobileApp app;
    /**
     * Queried for the devices and reflector printers it holds for "maker", and switched to failing
     * modes by some tests.
     */
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        app = (QuadaNorMobileApp) RuntimeEnvironment.getApplication();
        // Same order as in the printing tests: cloud, then sign-in, then a printer restart with
        // the signed-in token.
        cloud = Host.startCloud(app);
        assertTrue(Host.signIn(app));
        Host.restartPrinters(app, "maker", app.getUserManager().getOAuthToken());
    }

    private PrinterListActivity openPrinterList() {
        Intent intent = new Intent("com.quadanor.mobile.action.ACTION_PRINTER_LIST");
        // Resolving the action through the package manager checks that the manifest routes it to
        // PrinterListActivity, not only that the class can be built.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(PrinterListActivity.class.getName(), info.activityInfo.name);
        return Robolectric.buildActivity(PrinterListActivity.class, intent).setup().get();
    }

    private static <T extends Fragment> T shown(PrinterListActivity list, Class<T> type) {
        // Returns null when the container holds another fragment type or none, so it can be used
        // inside waitFor conditions.
        Fragment fragment = list.getSupportFragmentManager().findFragmentById(R.id.container);
        return type.isInstance(fragment) ? type.cast(fragment) : null;
    }

    private static ListView printerRows(Fragment fragment) {
        // Called only after shown() returned a fragment of the expected type.
        return (ListView) fragment.getView().findViewById(R.id.printers_listview);
    }

    /** Opens the list with no printers, waits for the stand-in to be discovered and authorizes it. */
    private ConfirmConnectionActivity authorizeDiscoveredPrinter(PrinterListActivity list) {
        // Waits until discovery has switched the list to the discovered-printers fragment and that
        // fragment has at least one row.
        assertTrue(Host.waitFor(() -> shown(list, DiscoveredPrintersFragment.class) != null
                && printerRows(shown(list, DiscoveredPrintersFragment.class)).getCount() > 0, 15000));
        ListView rows = printerRows(shown(list, DiscoveredPrintersFragment.class));
        assertEquals("Workshop Replicator", ((Printer) rows.getItemAtPosition(0)).getMachineName());
        // The first row's own view is passed as the clicked view.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent confirm = shadowOf(list).getNextStartedActivity();
        assertEquals(ConfirmConnectionActivity.class.getName(), confirm.getComponent().getClassName());
        // The confirm screen is built from the intent the row tap started, so it receives the
        // printer the list put in it.
        ConfirmConnectionActivity activity = Robolectric.buildActivity(ConfirmConnectionActivity.class, confirm).setup().get();
        activity.findViewById(R.id.use_printer_button).performClick();
        assertTrue(Host.waitFor(activity::isFinishing, 15000));
        // The confirm screen must finish with RESULT_OK after the user chooses the printer.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is handed back to the list as if the confirm screen had returned, which is
        // what lets the list react and finish.
        shadowOf(list).receiveResult(confirm, Activity.RESULT_OK, null);
        return activity;
    }

    @Test
    public void discoveredPrinterIsAuthorizedWithAOneTimeTokenAndBecomesTheDefault() throws Exception {
        PrinterStandIn printer = Host.startPrinter(app, "QN-5001", "Workshop Replicator", "platypus", "1.8.0");
        // Joining Wi-Fi before the list opens lets discovery find the printer.
        Host.joinWifi(app);
        PrinterListActivity list = openPrinterList();
        authorizeDiscoveredPrinter(list);
        // After the OK result, a fragment sits in the add-printer container and the list finishes.
        assertNotNull(list.getSupportFragmentManager().findFragmentById(R.id.add_printer_container));
        assertTrue(list.isFinishing());

        Printer chosen = PrinterManager.getInstance().getDefaultPrinter();
        assertEquals("QN-5001", chosen.getSerialNumber());
        // A printer on this API version gets a one-time token and is marked as on the LAN.
        assertNotNull(chosen.getOneTimeToken());
        assertTrue(chosen.isOnLAN());
        assertTrue(printer.isAuthorizedBy("maker"));
        // The printer's log must contain a JSON request whose method is "authorize".
        assertTrue(printer.log.toString().contains("\"method\":\"authorize\""));
        // Registration with the cloud can lag behind authorization, so it is waited for, and the
        // reflector must list the printer too.
        assertTrue(Host.waitFor(() -> cloud.registeredDevices("maker").contains("QN-5001"), 10000));
        assertTrue(cloud.reflectorPrinters("maker").contains("QN-5001"));
    }

    @Test
    public void legacyPrinterAuthorizesThroughAuth() throws Exception {
        PrinterStandIn printer = Host.startPrinter(app, "QN-1700", "Old Replicator", "platypus", "1.7.0");
        // The Printer is rebuilt from the printer's own JSON description, so the confirm screen is
        // reached without discovery.
        Printer legacy = new Gson().fromJson(printer.describe().toString(), Printer.class);
        ConfirmConnectionActivity activity = Robolectric.buildActivity(ConfirmConnectionActivity.class,
                new Intent(app, ConfirmConnectionActivity.class).putExtra("EXTRA_PRINTER", legacy)).setup().get();
        activity.findViewById(R.id.use_printer_button).performClick();
        assertTrue(Host.waitFor(activity::isFinishing, 15000));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Printer chosen = PrinterManager.getInstance().getDefaultPrinter();
        assertEquals("QN-1700", chosen.getSerialNumber());
        // On version 1.7.0, authorization leaves the chosen printer with a Birdwing code.
        assertNotNull(chosen.getBirdwingCode());
        assertTrue(printer.isAuthorizedBy("maker"));
        assertTrue(Host.waitFor(() -> cloud.registeredDevices("maker").contains("QN-1700"), 10000));

        // The printer list's refresh keeps it: both services know it.
        PrinterListActivity list = openPrinterList();
        // The list's refresh must mark the printer as on the reflector, and the My Printers
        // fragment must still show it.
        assertTrue(Host.waitFor(() -> shown(list, MyPrintersFragment.class) != null && chosen.isOnReflector(), 10000));
        assertTrue(Host.texts(printerRows(shown(list, MyPrintersFragment.class))).contains("Old Replicator"));
        assertTrue(cloud.reflectorPrinters("maker").contains("QN-1700"));
    }

    @Test
    public void withAPrinterSavedTheTileFindsAnotherThatIsAddedByIpAfterABadAddress() throws Exception {
        // A first printer is saved, so the list opens on the saved printers.
        assertTrue(Host.authorize(app, Host.startPrinter(app, "QN-5001", "Workshop Replicator", "platypus", "1.8.0")));
        assertTrue(Host.waitFor(() -> cloud.registeredDevices("maker").contains("QN-5001"), 10000));
        // This printer leaves its handshake connection open.
        Host.startPrinter(app, "QN-5002", "Bench Replicator", "platypus", "1.8.0").handshakeKeepsOpen = true;
        PrinterListActivity list = openPrinterList();
        assertTrue(Host.waitFor(() -> shown(list, MyPrintersFragment.class) != null, 10000));
        // The tile shows the printers found on the network; Back returns to the saved ones.
        View tile = list.findViewById(R.id.add_printer_fragment_inner_rl);
        tile.performClick();
        assertTrue(Host.waitFor(() -> shown(list, DiscoveredPrintersFragment.class) != null, 10000));
        list.onBackPressed();
        assertTrue(Host.waitFor(() -> shown(list, MyPrintersFragment.class) != null, 10000));
        tile.performClick();
        assertTrue(Host.waitFor(() -> shown(list, DiscoveredPrintersFragment.class) != null, 10000));
        // The tile's poll, every 5 s, leaves them shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        DiscoveredPrintersFragment discovered = shown(list, DiscoveredPrintersFragment.class);
        shadowOf(list).clickMenuItem(R.id.connect_via_ip);
        // This waits 100 ms so the IP dialog fragment is attached to the discovered fragment's
        // child manager before it is found by its class's simple name.
        Host.waitFor(() -> false, 100);
        AddPrinterDialogFragment dialogFragment = (AddPrinterDialogFragment) discovered.getChildFragmentManager()
                .findFragmentByTag(AddPrinterDialogFragment.class.getSimpleName());
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        EditText address = (EditText) dialog.findViewById(R.id.textView);

        // A two-part address is refused with enter_valid_ip, and the dialog stays open.
        address.setText("127.1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.enter_valid_ip), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // A full four-part address closes the dialog and starts a handshake with the second
        // printer.
        address.setText("127.0.0.1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> false, 100);
        assertFalse(dialog.isShowing());
        assertTrue(Host.wifiAvailable(list, 5000));
        // The one-element array lets the lambda store the intent it dequeued, so the wait can also
        // capture it.
        Intent[] confirm = new Intent[1];
        assertTrue(Host.waitFor(() -> (confirm[0] = shadowOf(list).getNextStartedActivity()) != null, 15000));
        assertEquals(ConfirmConnectionActivity.class.getName(), confirm[0].getComponent().getClassName());
        // The confirm intent must carry the printer found at that address, which the LAN manager
        // now lists by serial.
        assertEquals("QN-5002", ((Printer) confirm[0].getParcelableExtra("EXTRA_PRINTER")).getSerialNumber());
        assertTrue(LANPrintersManager.getInstance().isPrinterWithSerialOnLAN("QN-5002"));
        // The app closes it, and its requests go on any network again.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The process's bound network must return to null within 5 s.
        assertTrue(Host.waitFor(() -> connectivity.getBoundNetworkForProcess() == null, 5000));
        ConfirmConnectionActivity second = Robolectric.buildActivity(ConfirmConnectionActivity.class, confirm[0]).setup().get();
        second.findViewById(R.id.use_printer_button).performClick();
        assertTrue(Host.waitFor(second::isFinishing, 15000));
        // Confirming the second printer saves it next to the first, giving two.
        assertEquals(2, PrinterManager.getInstance().getPrinters().size());
    }

    @Test
    public void savedPrinterIsListedAfterARestartAndARefreshAndIsRemoved() throws Exception {
        Host.startPrinter(app, "QN-5001", "Workshop Replicator", "platypus", "1.8.0");
        Host.joinWifi(app);
        authorizeDiscoveredPrinter(openPrinterList());
        assertTrue(Host.waitFor(() -> cloud.registeredDevices("maker").contains("QN-5001"), 10000));

        // Restarted away from the printer's network, the printer is reached through the cloud.
        Host.leaveWifi(app);
        Host.restartPrinters(app, "maker", app.getUserManager().getOAuthToken());
        PrinterListActivity list = openPrinterList();
        assertTrue(Host.waitFor(() -> shown(list, MyPrintersFragment.class) != null, 10000));
        ListView rows = printerRows(shown(list, MyPrintersFragment.class));
        assertTrue(Host.texts(rows).contains("Workshop Replicator"));
        // The refresh keeps the printer both services know and drops the reflector's stray one.
        assertTrue(Host.waitFor(() -> PrinterManager.getInstance().getDefaultPrinter().isOnReflector()
                && !cloud.reflectorPrinters("maker").contains("QN-0042"), 10000));
        assertEquals(1, PrinterManager.getInstance().getPrinters().size());
        // Exactly one printer is saved, and it is not marked as on the LAN until Wi-Fi is joined
        // again.
        assertFalse(PrinterManager.getInstance().getDefaultPrinter().isOnLAN());
        // Back home, discovery sees it on this network again.
        Host.joinWifi(app);
        assertTrue(Host.waitFor(() -> PrinterManager.getInstance().getDefaultPrinter().isOnLAN(), 10000));
        // The refreshes the screen started as it opened end first: one still under way would list the printer again.
        Host.waitFor(() -> false, 2000);

        // Checking a row starts the list's action mode, whose menu holds the remove action.
        rows.setItemChecked(0, true);
        // AbsListView exposes no public getter for its action mode, so it is read from the private
        // field.
        ActionMode mode = (ActionMode) field(AbsListView.class, "mChoiceActionMode").get(rows);
        mode.getMenu().performIdentifierAction(R.id.action_remove_printer, 0);
        // Removal must delete the printer from both the reflector and the registered devices, then
        // empty the manager's list.
        assertTrue(Host.waitFor(() -> !cloud.reflectorPrinters("maker").contains("QN-5001")
                && !cloud.registeredDevices("maker").contains("QN-5001"), 10000));
        assertTrue(Host.waitFor(() -> PrinterManager.getInstance().getPrinters().isEmpty(), 10000));
        // With no printers left, the list switches to discovered printers and puts an
        // AddPrinterFragment in the add-printer container.
        assertTrue(Host.waitFor(() -> shown(list, DiscoveredPrintersFragment.class) != null
                && list.getSupportFragmentManager().findFragmentById(R.id.add_printer_container) instanceof AddPrinterFragment, 10000));
    }

    @Test
    public void aRefreshWhoseReflectorFailsKeepsTheSavedPrinter() throws Exception {
        assertTrue(Host.authorize(app, Host.startPrinter(app, "QN-5001", "Workshop Replicator", "platypus", "1.8.0")));
        assertTrue(Host.waitFor(() -> cloud.registeredDevices("maker").contains("QN-5001"), 10000));
        // From here, the cloud's reflector printer requests fail.
        cloud.printersUnavailable = true;
        List<Exception> reports = new ArrayList<>();
        // Each refresh callback's exception is collected. A non-null one means that refresh
        // reported a failure.
        app.getThingiverseClient().refreshPrinters((e, ok) -> reports.add(e));
        assertTrue(Host.waitFor(() -> reports.stream().anyMatch(e -> e != null), 10000));
        // The extra 300 ms lets any later callback arrive, so the last report checked is the final
        // one.
        Host.waitFor(() -> false, 300);
        assertNotNull(reports.get(reports.size() - 1));
        // A refresh that failed must not drop the saved printer.
        assertEquals(1, PrinterManager.getInstance().getPrinters().size());
    }

    @Test
    public void twoPrintersSelectedTogetherAreBothRemoved() throws Exception {
        assertTrue(Host.authorize(app, Host.startPrinter(app, "QN-5001", "Workshop Replicator", "platypus", "1.8.0")));
        assertTrue(Host.authorize(app, Host.startPrinter(app, "QN-5002", "Bench Replicator", "platypus", "1.8.0")));
        // Both printers must be on the reflector before the list is opened, so it can show two
        // rows.
        assertTrue(Host.waitFor(() -> cloud.reflectorPrinters("maker").containsAll(Arrays.asList("QN-5001", "QN-5002")), 10000));
        PrinterListActivity list = openPrinterList();
        assertTrue(Host.waitFor(() -> shown(list, MyPrintersFragment.class) != null
                && printerRows(shown(list, MyPrintersFragment.class)).getCount() == 2, 10000));
        ListView rows = printerRows(shown(list, MyPrintersFragment.class));
        rows.setItemChecked(0, true);
        // Checking both rows before the remove action makes one action remove both printers.
        rows.setItemChecked(1, true);
        ActionMode mode = (ActionMode) field(AbsListView.class, "mChoiceActionMode").get(rows);
        mode.getMenu().performIdentifierAction(R.id.action_remove_printer, 0);
        assertTrue(Host.waitFor(() -> !cloud.reflectorPrinters("maker").contains("QN-5001")
                && !cloud.reflectorPrinters("maker").contains("QN-5002"), 10000));
    }

    @Test
    public void anAuthorizationLeftOrFailedCanBeTriedAgain() throws Exception {
        PrinterStandIn printer = Host.startPrinter(app, "QN-5001", "Workshop Replicator", "platypus", "1.8.0");
        Printer found = new Gson().fromJson(printer.describe().toString(), Printer.class);
        // The controller is kept so the screen can be paused and resumed right after the click.
        ActivityController<ConfirmConnectionActivity> screen = Robolectric.buildActivity(ConfirmConnectionActivity.class,
                new Intent(app, ConfirmConnectionActivity.class).putExtra("EXTRA_PRINTER", found)).setup();
        ConfirmConnectionActivity confirm = screen.get();
        View use = confirm.findViewById(R.id.use_printer_button);
        // Left at once: the authorization is dropped before the printer is asked, and back on the screen the button is there.
        use.performClick();
        // Pausing and resuming at once drops the authorization before the printer is asked. Within
        // 3 s the screen must not finish, the printer must not be authorized and the button must
        // be visible.
        screen.pause().resume();
        assertFalse(Host.waitFor(confirm::isFinishing, 3000));
        assertFalse(printer.isAuthorizedBy("maker"));
        assertEquals(View.VISIBLE, use.getVisibility());
        // Refused, as the user's sign-in has lapsed, and then unreachable: each says so, with the button.
        Host.startCloud(app);
        use.performClick();
        assertTrue(Host.waitFor(() -> use.getVisibility() == View.VISIBLE, 10000));
        assertTrue(Host.texts(use.getRootView()).contains(app.getString(R.string.authentication_failed)));
        // With the printer stopped, the next try cannot reach it. The button must come back and
        // the screen must stay open.
        printer.stop();
        use.performClick();
        assertTrue(Host.waitFor(() -> use.getVisibility() == View.VISIBLE, 10000));
        assertFalse(confirm.isFinishing());
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that exact class, so callers pass
        // AbsListView, which declares mChoiceActionMode.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
