/*
 * Covers LibraryThingDetailActivity reached in two ways: by tapping a thing in a folder list, and
 * by another app's print intent carrying a Thing with only an id and a name. Each path ends on the
 * print files screen, whose intent must carry the library thing. That screen is named only by a
 * string and, where it is opened, resolved through the package manager. Other tests cover a thing
 * with nothing to print, the same screen after the cloud stops, and the print action without a
 * signed-in user, which finishes and opens LoginActivity.
 */
package com.quadanor.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quadanor.api.model.LibraryThing;
import com.quadanor.api.model.Thing;
import com.quadanor.host.Host;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.standin.CloudStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryThingDetailActivityTest {
    /**
     * Compared by name, since these tests never reference the print files class directly.
     */
    private static final String PRINT_FILES = "com.quadanor.mobile.activity.LibraryThingPrintFilesActivity";
    private QuadaNorMobileApp app;
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        app = (QuadaNorMobileApp) RuntimeEnvironment.getApplication();
        // Kept so a test can stop the cloud midway.
        cloud = Host.startCloud(app);
    }

    private void signIn() {
        assertTrue(Host.signIn(app));
    }

    /** Taps the print button; the print files screen's intent carries the library thing. */
    private static LibraryThing printFiles(LibraryThingDetailActivity activity) {
        activity.findViewById(R.id.button_print_files).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PRINT_FILES, next.getComponent().getClassName());
        // The library thing travels as a Parcelable extra; the caller checks which thing it is.
        return next.getParcelableExtra("com.quadanor.ui.EXTRA_LIBRARY_THING");
    }

    @Test
    public void aThingOfAFolderOpensItsDescriptionAndThenItsPrintFiles() {
        signIn();
        FolderListActivity root = Robolectric.buildActivity(FolderListActivity.class,
                new Intent("com.quadanor.mobile.action.ACTION_FOLDER_LIST").putExtra("EXTRA_FOLDER_ID", (String) null)).setup().get();
        ListView folders = (ListView) root.findViewById(R.id.listView);
        assertTrue(Host.waitFor(() -> folders.getCount() == 2, 10000));
        folders.performItemClick(null, 1, 0);
        FolderListActivity printables = Robolectric.buildActivity(FolderListActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        ListView things = (ListView) printables.findViewById(R.id.listView);
        // Waits for more than ten rows before tapping row 0, the first thing of the folder.
        assertTrue(Host.waitFor(() -> things.getCount() > 10, 10000));
        things.performItemClick(null, 0, 0);
        Intent detail = shadowOf(printables).getNextStartedActivity();
        assertEquals("com.quadanor.mobile.action.ACTION_LIBRARY_THING_DETAIL", detail.getAction());

        ActivityController<LibraryThingDetailActivity> controller = Robolectric.buildActivity(LibraryThingDetailActivity.class, detail).setup();
        List<String> texts = Host.texts(controller.get().getWindow().getDecorView());
        // The collected texts are the failure message, so a miss shows what the screen did
        // display.
        assertTrue(texts.toString(), texts.contains("Bench Vise Jaw") && texts.contains("by tinker") && texts.contains("Soft jaws for a bench vise."));

        // After recreation the screen must neither finish nor lose its thing, and its print button
        // must still work.
        controller.recreate();
        assertFalse(controller.get().isFinishing());
        assertTrue(Host.texts(controller.get().getWindow().getDecorView()).contains("Bench Vise Jaw"));
        LibraryThing libraryThing = printFiles(controller.get());
        assertEquals("Bench Vise Jaw", libraryThing.getThing().getName());
    }

    /** Opens the thing as another app's print action does. */
    private static LibraryThingDetailActivity printAction(long id, String name) {
        // Only id and name are set, so the screen has to work from this minimal thing.
        Thing thing = new Thing();
        thing.setId(id);
        thing.setName(name);
        return Robolectric.buildActivity(LibraryThingDetailActivity.class,
                new Intent("com.quadanor.action.ACTION_PRINT").putExtra("com.quadanor.EXTRA_THING", thing)).setup().get();
    }

    @Test
    public void thePrintActionOfAnotherAppOpensTheThing() {
        signIn();
        LibraryThingDetailActivity activity = printAction(102, "Desk Hook");
        assertTrue(Host.texts(activity.getWindow().getDecorView()).contains("Desk Hook"));
        // The id given to the print intent reaches the print files screen unchanged.
        assertEquals(102, printFiles(activity).getThing().getId());
    }

    @Test
    public void aThingWithNothingToPrintSaysSoAndAFailedLoadEndsTheSpinner() throws Exception {
        signIn();
        LibraryThingDetailActivity detail = printAction(103, "Pencil Cup");
        // Thing 103 has no print files, so the list shows only the no_results text.
        List<String> nothing = Arrays.asList(app.getString(R.string.no_results));
        assertEquals(nothing, Host.texts(loadedPrintFiles(detail).findViewById(R.id.listView)));
        // With the cloud stopped the load fails, yet the spinner must still end and the same text
        // must show.
        cloud.stop();
        assertEquals(nothing, Host.texts(loadedPrintFiles(detail).findViewById(R.id.listView)));
    }

    /** Taps the print button and opens the screen its intent resolves to, once its spinner is gone. */
    private Activity loadedPrintFiles(LibraryThingDetailActivity detail) throws Exception {
        detail.findViewById(R.id.button_print_files).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        // Resolved through the package manager, because the test holds only the intent and not the
        // class.
        Class<? extends Activity> screen = Class.forName(app.getPackageManager().resolveActivity(next, 0).activityInfo.name).asSubclass(Activity.class);
        Activity files = Robolectric.buildActivity(screen, next).setup().get();
        // GONE on footerLoading means the load has ended, whether it succeeded or failed.
        assertTrue(Host.waitFor(() -> files.findViewById(R.id.footerLoading).getVisibility() == View.GONE, 10000));
        return files;
    }

    @Test
    public void thePrintActionSignsOutWhenNoOneIsSignedIn() {
        // No one is signed in, so the screen finishes right away.
        LibraryThingDetailActivity activity = printAction(0, "Desk Hook");
        assertTrue(activity.isFinishing());
        // The condition never holds, so this only waits out 200 ms for LoginActivity to be
        // started.
        Host.waitFor(() -> false, 200);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means LoginActivity replaces the whole task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
