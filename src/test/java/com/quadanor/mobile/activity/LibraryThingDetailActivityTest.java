package com.quadanor.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.quadanor.api.model.LibraryThing;
import com.quadanor.api.model.Thing;
import com.quadanor.host.Host;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryThingDetailActivityTest {
    private static final String PRINT_FILES = "com.quadanor.mobile.activity.LibraryThingPrintFilesActivity";
    private QuadaNorMobileApp app;

    @Before
    public void setUp() throws Exception {
        app = (QuadaNorMobileApp) RuntimeEnvironment.getApplication();
        Host.startCloud(app);
    }

    private void signIn() {
        assertTrue(Host.signIn(app));
    }

    /** Taps the print button; the print files screen's intent carries the library thing. */
    private static LibraryThing printFiles(LibraryThingDetailActivity activity) {
        activity.findViewById(R.id.button_print_files).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PRINT_FILES, next.getComponent().getClassName());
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
        assertTrue(Host.waitFor(() -> things.getCount() > 10, 10000));
        things.performItemClick(null, 0, 0);
        Intent detail = shadowOf(printables).getNextStartedActivity();
        assertEquals("com.quadanor.mobile.action.ACTION_LIBRARY_THING_DETAIL", detail.getAction());

        ActivityController<LibraryThingDetailActivity> controller = Robolectric.buildActivity(LibraryThingDetailActivity.class, detail).setup();
        List<String> texts = Host.texts(controller.get().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Bench Vise Jaw") && texts.contains("by tinker") && texts.contains("Soft jaws for a bench vise."));

        controller.recreate();
        assertFalse(controller.get().isFinishing());
        assertTrue(Host.texts(controller.get().getWindow().getDecorView()).contains("Bench Vise Jaw"));
        LibraryThing libraryThing = printFiles(controller.get());
        assertEquals("Bench Vise Jaw", libraryThing.getThing().getName());
    }

    @Test
    public void thePrintActionOfAnotherAppOpensTheThing() {
        signIn();
        Thing thing = new Thing();
        thing.setId(102);
        thing.setName("Desk Hook");
        LibraryThingDetailActivity activity = Robolectric.buildActivity(LibraryThingDetailActivity.class,
                new Intent("com.quadanor.action.ACTION_PRINT").putExtra("com.quadanor.EXTRA_THING", thing)).setup().get();
        assertTrue(Host.texts(activity.getWindow().getDecorView()).contains("Desk Hook"));
        assertEquals(102, printFiles(activity).getThing().getId());
    }

    @Test
    public void thePrintActionSignsOutWhenNoOneIsSignedIn() {
        Thing thing = new Thing();
        thing.setName("Desk Hook");
        LibraryThingDetailActivity activity = Robolectric.buildActivity(LibraryThingDetailActivity.class,
                new Intent("com.quadanor.action.ACTION_PRINT").putExtra("com.quadanor.EXTRA_THING", thing)).setup().get();
        assertTrue(activity.isFinishing());
        Host.waitFor(() -> false, 200);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
