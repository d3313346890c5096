/*
 * Robolectric tests that sign a user in, optionally authorize a printer of a chosen API version,
 * open the print-files screen for one library thing, tap a layout or file row and press its
 * button. Each test then checks which command the printer recorded (library_print, drm_print,
 * print or cloud_slice_print) and which screen opened next. The layout tests use API 1.8.0 and
 * 1.0.0, and the file tests use 2.6.0 and 1.0.0. setUp rebuilds the slicer singleton for the
 * current application before any screen uses it. The helpers run in a fixed order: usePrinter
 * first, then printFiles, then tap, because tap waits for a notification from an authorized
 * printer. Slicing tests step the main looper's clock with pollSlicer to drive the slicer's
 * polling.
 */
package com.quadanor.mobile.activity.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadanor.api.model.Layout;
import com.quadanor.api.model.LibraryThing;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingFile;
import com.quadanor.api.printing.LayoutSlicerManager;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.host.Host;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.LibraryThingPrintFilesActivity;
import com.quadanor.standin.CloudStandIn;
import com.quadanor.standin.PrinterStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** A thing of the library printed on the printer stand-in, in each way the print screens offer. */
@RunWith(RobolectricTestRunner.class)
public class PrintAThingTest {
    /**
     * Robolectric's application for the current test, cast so its managers and slicer can be
     * reached.
     */
    private QuadaNorMobileApp app;
    /**
     * Kept so tests can stop the cloud, read its request log and look up slice jobs it holds.
     */
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        app = (QuadaNorMobileApp) RuntimeEnvironment.getApplication();
        // The cloud is started before sign-in, and sign-in must report success before the printer
        // managers are restarted.
        cloud = Host.startCloud(app);
        assertTrue(Host.signIn(app));
        // Printers are restarted for user "maker" with the token the signed-in user manager now
        // holds, so sign-in has to come first.
        Host.restartPrinters(app, "maker", app.getUserManager().getOAuthToken());
        // The slicer singleton was made by the first test's app (with its API client); this app
        // gets one of its own, with the listener its onCreate set.
        Field listener = LayoutSlicerManager.class.getDeclaredField("listener");
        listener.setAccessible(true);
        // The listener is read from the current slicer before the singleton is replaced, because
        // afterwards app.getSlicer() returns the new manager, which does not have it yet.
        Object appListener = listener.get(app.getSlicer());
        Field instance = LayoutSlicerManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance call build a new manager with this
        // application and its client.
        instance.set(null, null);
        Field slicer = QuadaNorMobileApp.class.getDeclaredField("slicer");
        slicer.setAccessible(true);
        // The app's private field is overwritten so that getSlicer() returns the new manager.
        slicer.set(app, LayoutSlicerManager.getInstance(app, app.getThingiverseClient()));
        app.getSlicer().setListener((LayoutSlicerManager.LayoutSlicerManagerListener) appListener);
    }

    /** A Replicator on the phone's network that the user authorized ("Use this printer"), now the default. */
    private PrinterStandIn usePrinter(String apiVersion) throws Exception {
        // The apiVersion argument decides which print path the app takes in each test: 1.0.0
        // uploads a sliced file, 1.8.0 prints from the library, and 2.6.0 slices in the cloud.
        PrinterStandIn printer = Host.startPrinter(app, "QN-5001", "Workshop Replicator", "platypus", apiVersion);
        // Authorization must succeed before any print screen opens, or tap would wait for a
        // printer notification that never comes.
        assertTrue(Host.authorize(app, printer));
        return printer;
    }

    /** The print files of the library's Cable Clip, loaded. */
    private LibraryThingPrintFilesActivity printFiles() {
        Thing thing = new Thing();
        // Id 101 named "Cable Clip" is the thing whose rows and file names the tests below look
        // up.
        thing.setId(101);
        thing.setName("Cable Clip");
        LibraryThingPrintFilesActivity activity = Robolectric.buildActivity(LibraryThingPrintFilesActivity.class,
                new Intent().putExtra("com.quadanor.ui.EXTRA_LIBRARY_THING", new LibraryThing(thing))).setup().get();
        // The loading footer is set to GONE once the list has loaded, so rows are read only after
        // that, within 10 s.
        assertTrue(Host.waitFor(() -> activity.findViewById(R.id.footerLoading).getVisibility() == View.GONE, 10000));
        return activity;
    }

    /** Taps the row of that name and gives the screen it starts, once the printer has answered it. */
    private static <T extends Activity> T tap(LibraryThingPrintFilesActivity files, String name, Class<T> screen) {
        ListView rows = (ListView) files.findViewById(R.id.listView);
        // Only the first row whose Layout or ThingFile name matches is tapped, and header rows
        // fail both instanceof checks.
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItemAtPosition(i);
            if (item instanceof Layout && name.equals(((Layout) item).getName())
                    || item instanceof ThingFile && name.equals(((ThingFile) item).getName())) {
                rows.performItemClick(null, i, i);
                // getNextStartedActivity also removes the intent from the queue, so later opened()
                // checks see only activities started after this tap.
                Intent next = shadowOf(files).getNextStartedActivity();
                assertEquals(screen.getName(), next.getComponent().getClassName());
                // Robolectric does not launch a started activity by itself, so the screen is built
                // from the intent the tap produced.
                T opened = Robolectric.buildActivity(screen, next).setup().get();
                // The screen is returned only after the printer client has some notification, up
                // to 15 s.
                assertTrue(Host.waitFor(() -> PrinterManager.getInstance().getPrinterClient().getLatestPrinterNotification() != null, 15000));
                return opened;
            }
        }
        // The message lists every row's text, so a renamed or missing row shows what was listed
        // instead.
        throw new AssertionError("no row " + name + " in " + Host.texts(rows));
    }

    private static boolean opened(Activity activity, Class<?> screen) {
        // peekNextStartedActivity leaves the intent queued, so this check can repeat inside
        // waitFor, and getNextStartedActivity can still read the intent afterwards. No started
        // activity gives false.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && screen.getName().equals(next.getComponent().getClassName());
    }

    private static void pollSlicer() {
        // Moves the main looper's clock 5 s and runs tasks due in that time. One call is made per
        // expected slicer step, for example queued, then 50%, then done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void withoutAPrinterATapAsksForOneFirst() {
        // No printer is set up here, so loading the list shows the choose_printer_first toast.
        LibraryThingPrintFilesActivity files = printFiles();
        assertEquals(app.getString(R.string.choose_printer_first), ShadowToast.getTextOfLatestToast());
        ListView rows = (ListView) files.findViewById(R.id.listView);
        // Tapping a row with no printer chosen must start no screen.
        rows.performItemClick(null, 1, 1);
        assertNull(shadowOf(files).getNextStartedActivity());
    }

    @Test
    public void aLayoutIsPrintedFromTheLibrary() throws Exception {
        // Version 1.8.0 takes the library_print path.
        PrinterStandIn printer = usePrinter("1.8.0");
        LibraryThingPrintFilesActivity files = printFiles();
        List<String> texts = Host.texts(files.findViewById(R.id.listView));
        // The headings "Layouts" and "Files" must both be listed, with the Replicator layout and
        // the STL file under them.
        assertTrue(texts.toString(), texts.contains("Layouts") && texts.contains("Cable Clip, Replicator")
                && texts.contains("Files") && texts.contains("cable_clip.stl"));
        // Only the layouts for the printer's model are listed.
        assertFalse(texts.contains("Cable Clip, Mini"));

        PrintThingLayoutActivity layout = tap(files, "Cable Clip, Replicator", PrintThingLayoutActivity.class);
        // The layout screen shows the layout's settings, here an infill of 10%, somewhere in its
        // view tree.
        assertTrue(Host.texts(layout.findViewById(R.id.infill).getRootView()).contains("10%"));
        layout.findViewById(R.id.button).performClick();
        // The printer must record library_print with the sliced file's name, then the status
        // screen must have been started.
        assertTrue(Host.waitFor(() -> printer.prints.contains("library_print cable_clip.quadanor"), 15000));
        assertTrue(opened(layout, PrinterStatusActivity.class));
    }

    @Test
    public void aBoughtLayoutIsStreamed() throws Exception {
        PrinterStandIn printer = usePrinter("1.8.0");
        // A row marked "(bought)" takes the drm_print path on the same 1.8.0 printer.
        PrintThingLayoutActivity layout = tap(printFiles(), "Cable Clip Wide, Replicator (bought)", PrintThingLayoutActivity.class);
        layout.findViewById(R.id.button).performClick();
        assertTrue(Host.waitFor(() -> printer.prints.contains("drm_print cable_clip_wide.quadanor"), 15000));
        assertTrue(opened(layout, PrinterStatusActivity.class));
    }

    @Test
    public void anOlderPrinterGetsTheSlicedFileUploaded() throws Exception {
        // Version 1.0.0 gets the file uploaded and then a plain print command.
        PrinterStandIn printer = usePrinter("1.0.0");
        PrintThingLayoutActivity layout = tap(printFiles(), "Cable Clip, Replicator", PrintThingLayoutActivity.class);
        layout.findViewById(R.id.button).performClick();
        assertTrue(Host.waitFor(() -> printer.prints.contains("print cable_clip.quadanor"), 15000));
        // The uploaded bytes, read as UTF-8, must name the layout they came from.
        assertTrue(new String(printer.uploads.get("cable_clip.quadanor"), StandardCharsets.UTF_8).contains("from Cable Clip, Replicator"));
        assertTrue(opened(layout, PrinterStatusActivity.class));
    }

    @Test
    public void aNewPrinterGetsTheFileSlicedInTheCloud() throws Exception {
        PrinterStandIn printer = usePrinter("2.6.0");
        PrintThingFileActivity file = tap(printFiles(), "cable_clip.stl", PrintThingFileActivity.class);
        ((Switch) file.findViewById(R.id.switch_supports)).setChecked(true);
        file.findViewById(R.id.button).performClick();
        assertTrue(Host.waitFor(() -> printer.prints.contains("cloud_slice_print cable_clip.quadanor"), 15000));
        // On this path the file screen finishes, whereas the layout paths above open the status
        // screen.
        assertTrue(file.isFinishing());

        // The printer's log line for cloud_slice_print holds a JSON frame that starts at its first
        // '{'. Its params.url names the slice job the cloud keeps.
        String frame = printer.log.stream().filter(l -> l.contains("cloud_slice_print")).findFirst().get();
        JsonObject sent = new JsonParser().parse(frame.substring(frame.indexOf('{'))).getAsJsonObject();
        JsonObject job = cloud.slicerJob(sent.getAsJsonObject("params").get("url").getAsString());
        // The job must use the printer's slicer config and turn on both raft and supports. The
        // switch above set only supports.
        assertEquals("replicator_5", job.get("config").getAsString());
        assertTrue(job.getAsJsonObject("overrides").get("doRaft").getAsBoolean());
        assertTrue(job.getAsJsonObject("overrides").get("doSupport").getAsBoolean());
    }

    @Test
    public void aSliceJobShowsItsProgressThenPrints() throws Exception {
        PrinterStandIn printer = usePrinter("1.0.0");
        // On a 1.0.0 printer, printing an STL file needs a slice first, so the slicing status
        // screen opens.
        PrintThingFileActivity file = tap(printFiles(), "cable_clip.stl", PrintThingFileActivity.class);
        file.findViewById(R.id.button).performClick();
        assertTrue(Host.waitFor(() -> opened(file, LayoutSlicerStatusActivity.class), 15000));
        LayoutSlicerStatusActivity slicing = Robolectric.buildActivity(LayoutSlicerStatusActivity.class,
                shadowOf(file).getNextStartedActivity()).setup().get();
        View screen = slicing.getWindow().getDecorView();
        // Before any poll, the screen shows preparing_file filled with "queued".
        assertTrue(Host.texts(screen).toString(), Host.texts(screen).contains(app.getString(R.string.preparing_file, "queued")));

        // The first 5 s step shows a progress of 50 with a percent sign.
        pollSlicer();
        assertTrue(Host.waitFor(() -> Host.texts(screen).contains("50"), 10000));
        assertTrue(Host.texts(screen).contains("%"));

        // The second step finishes the slice: the status screen is started, the printer prints,
        // the slicing screen closes and the slicer is free again.
        pollSlicer();
        assertTrue(Host.waitFor(() -> opened(slicing, PrinterStatusActivity.class), 15000));
        assertTrue(Host.waitFor(() -> printer.prints.contains("print cable_clip.quadanor"), 10000));
        assertTrue(slicing.isFinishing());
        assertTrue(app.getSlicer().isSlicerAvailable());
    }

    @Test
    public void aSliceJobThatFailsSaysSo() throws Exception {
        usePrinter("1.0.0");
        PrintThingFileActivity file = tap(printFiles(), "cable_clip.stl", PrintThingFileActivity.class);
        file.findViewById(R.id.button).performClick();
        assertTrue(Host.waitFor(() -> opened(file, LayoutSlicerStatusActivity.class), 15000));
        LayoutSlicerStatusActivity slicing = Robolectric.buildActivity(LayoutSlicerStatusActivity.class,
                shadowOf(file).getNextStartedActivity()).setup().get();
        // Stopping the cloud after the slicing screen opens makes the next poll fail, and the
        // screen must show slice_get_error.
        cloud.stop();
        pollSlicer();
        assertTrue(Host.waitFor(() -> Host.texts(slicing.getWindow().getDecorView()).contains(app.getString(R.string.slice_get_error)), 10000));
    }

    @Test
    public void cancellingASliceStopsIt() throws Exception {
        PrinterStandIn printer = usePrinter("1.0.0");
        // The draft layout has no ready file, so its button reads slice_to_printer and pressing it
        // opens the slicing status screen.
        PrintThingLayoutActivity layout = tap(printFiles(), "Cable Clip Wide, draft", PrintThingLayoutActivity.class);
        assertEquals(app.getString(R.string.slice_to_printer), ((Button) layout.findViewById(R.id.button)).getText().toString());
        layout.findViewById(R.id.button).performClick();
        assertTrue(Host.waitFor(() -> opened(layout, LayoutSlicerStatusActivity.class), 15000));
        LayoutSlicerStatusActivity slicing = Robolectric.buildActivity(LayoutSlicerStatusActivity.class,
                shadowOf(layout).getNextStartedActivity()).setup().get();

        // Cancel must close the slicing screen at once and mark job 4004 as cancelled on the
        // cloud.
        slicing.findViewById(R.id.btn_printing_cancel).performClick();
        assertTrue(slicing.isFinishing());
        assertTrue(Host.waitFor(() -> "cancelled".equals(cloud.sliceJobState(4004)), 10000));
        // Two 5 s steps and a 300 ms wait give any poll still pending time to run before the log
        // is checked.
        pollSlicer();
        pollSlicer();
        // The condition never holds, so this call is a plain 300 ms wait and its result is
        // ignored.
        Host.waitFor(() -> false, 300);
        // The log is read while holding the cloud's monitor, so the read cannot overlap any code
        // that locks the same object.
        synchronized (cloud) {
            // No request for job 4004's slice may appear after cancelling, the slicer must be free
            // again and nothing may be printed.
            assertFalse(cloud.log.toString(), cloud.log.contains("GET " + CloudStandIn.API + "/layouts/4004/slice"));
        }
        assertTrue(app.getSlicer().isSlicerAvailable());
        assertTrue(printer.prints.isEmpty());
    }

    @Test
    public void aFailureBringsThePrintButtonBack() throws Exception {
        usePrinter("1.8.0");
        PrintThingFileActivity file = tap(printFiles(), "cable_clip.stl", PrintThingFileActivity.class);
        // With the cloud stopped before the press, the layout-creation request fails.
        cloud.stop();
        file.findViewById(R.id.button).performClick();
        // The button is hidden as soon as it is pressed, before the request finishes.
        assertEquals(View.INVISIBLE, file.findViewById(R.id.button).getVisibility());
        assertTrue(Host.waitFor(() -> app.getString(R.string.layout_create_error).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After the layout_create_error toast, the button is visible again, the progress holder is
        // gone and the screen stays open for another try.
        assertEquals(View.VISIBLE, file.findViewById(R.id.button).getVisibility());
        assertEquals(View.GONE, file.findViewById(R.id.progressBarHolderFL).getVisibility());
        assertFalse(file.isFinishing());
    }

    @Test
    public void onANewPrinterAFailedSliceOrAFileWithNoUrlBringsThePrintButtonBack() throws Exception {
        usePrinter("2.6.0");
        PrintThingFileActivity file = tap(printFiles(), "cable_clip.stl", PrintThingFileActivity.class);
        // On a 2.6.0 printer, a stopped cloud makes the slice request fail with slice_create_error
        // instead.
        cloud.stop();
        file.findViewById(R.id.button).performClick();
        assertTrue(Host.waitFor(() -> app.getString(R.string.slice_create_error).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(View.VISIBLE, file.findViewById(R.id.button).getVisibility());

        // A ThingFile built from JSON with only an id and a name has no URL to print from.
        ThingFile noUrl = new Gson().fromJson("{\"id\":7009,\"name\":\"bare.stl\"}", ThingFile.class);
        PrintThingFileActivity bare = Robolectric.buildActivity(PrintThingFileActivity.class,
                new Intent(app, PrintThingFileActivity.class).putExtra("EXTRA_FILE", noUrl)).setup().get();
        bare.findViewById(R.id.button).performClick();
        // This refusal happens within the click itself, with no wait, and leaves the button
        // visible and no progress shown.
        assertEquals("Cannot print this file", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, bare.findViewById(R.id.button).getVisibility());
        assertEquals(View.GONE, bare.findViewById(R.id.progressBarHolderFL).getVisibility());
    }
}
