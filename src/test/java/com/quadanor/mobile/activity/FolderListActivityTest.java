/*
 * Drives FolderListActivity under Robolectric against the cloud that Host.startCloud sets up
 * before each test. It covers sign-in, the root folder list, subfolders, search, sort, paging and
 * the navigation drawer. Each screen is built with Robolectric.buildActivity and then polled with
 * Host.waitFor, since its lists fill after asynchronous loads. Taps only record the next intent,
 * which the test reads from the shadow and opens itself. Most tests sign in with Host.signIn; the
 * first goes through LoginActivity's form instead.
 */
package com.quadanor.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quadanor.api.model.LibraryThing;
import com.quadanor.host.Host;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.printing.PrinterStatusActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderListActivityTest {
    /**
     * A null EXTRA_FOLDER_ID is what these tests use to open the library root, which lists two
     * folders.
     */
    private static final Intent ROOT = new Intent("com.quadanor.mobile.action.ACTION_FOLDER_LIST").putExtra("EXTRA_FOLDER_ID", (String) null);
    private QuadaNorMobileApp app;

    @Before
    public void setUp() throws Exception {
        app = (QuadaNorMobileApp) RuntimeEnvironment.getApplication();
        Host.startCloud(app);
    }

    private void signIn() {
        assertTrue(Host.signIn(app));
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and loads are live
     * on return.
     */
    private static ActivityController<FolderListActivity> open(Intent intent) {
        return Robolectric.buildActivity(FolderListActivity.class, intent).setup();
    }

    private static ListView list(FolderListActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    private static String title(FolderListActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** The names of the things a thing list holds, in order. */
    private static List<String> things(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Footer rows are left out, since the cast expects LibraryThing items.
        for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            names.add(((LibraryThing) adapter.getItem(i)).getThing().getName());
        }
        return names;
    }

    /** Opens the library root and taps the folder at the given row; the intent it starts. */
    private Intent tapRootFolder(int row) {
        FolderListActivity root = open(ROOT).get();
        // Waits for both root folders before tapping, so the row index hits a loaded folder; row 1
        // is Printables in these tests.
        assertTrue(Host.waitFor(() -> list(root).getCount() == 2, 10000));
        list(root).performItemClick(null, row, 0);
        // Robolectric does not start the intent; it is only recorded and returned here for the
        // caller to open.
        return shadowOf(root).getNextStartedActivity();
    }

    @Test
    public void fromSignInTheRootShowsTheFoldersAndAFolderOfFoldersOpensItsFolders() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edittext_username)).setText("maker");
        ((EditText) login.findViewById(R.id.edittext_password)).setText("printit");
        login.findViewById(R.id.button_sign_in).performClick();
        assertTrue(Host.waitFor(login::isFinishing, 10000));
        // Opens as the root screen the intent LoginActivity started after the sign-in.
        FolderListActivity root = open(shadowOf(login).getNextStartedActivity()).get();
        assertTrue(Host.waitFor(() -> Host.texts(list(root)).equals(Arrays.asList("Projects", "Printables")), 10000));
        assertEquals(app.getString(R.string.library_folder), title(root));

        // Row 0 is Projects, a folder of folders, so its intent carries the folder list action
        // again.
        list(root).performItemClick(null, 0, 0);
        Intent next = shadowOf(root).getNextStartedActivity();
        assertEquals("com.quadanor.mobile.action.ACTION_FOLDER_LIST", next.getAction());
        ActivityController<FolderListActivity> projects = open(next);
        assertEquals("Projects", title(projects.get()));
        assertTrue(Host.waitFor(() -> Host.texts(list(projects.get())).equals(Arrays.asList("Garden", "Workshop")), 10000));

        // recreate runs a configuration change; the title and both subfolders must survive it.
        projects.recreate();
        assertEquals("Projects", title(projects.get()));
        assertTrue(Host.waitFor(() -> Host.texts(list(projects.get())).equals(Arrays.asList("Garden", "Workshop")), 10000));
    }

    private static void search(FolderListActivity activity, String query) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search))).setQuery(query, true);
    }

    @Test
    public void aSearchWithoutHitsFromTheRootShowsAnEmptyThingList() {
        signIn();
        FolderListActivity root = open(ROOT).get();
        assertTrue(Host.waitFor(() -> list(root).getCount() == 2, 10000));
        search(root, "nothing");
        assertTrue(Host.waitFor(() -> Host.texts(list(root)).contains("There are no results in this category."), 10000));
    }

    @Test
    public void theRootsDrawerOpensAbout() {
        signIn();
        FolderListActivity root = open(ROOT).get();
        // Opened without animation, so its list can be read at once.
        root.drawerLayout.openDrawer(GravityCompat.START, false);
        assertTrue(Host.texts(root.navList).contains("About"));
        // Row 2 of the drawer list is About.
        root.navList.performItemClick(null, 2, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFolderOfThingsListsThemInTheChosenSortAndPages() {
        signIn();
        FolderListActivity printables = open(tapRootFolder(1)).get();
        assertEquals("Printables", title(printables));
        ListView list = list(printables);
        // The first page holds 10 things in the default order, with Bench Vise Jaw first.
        assertTrue(Host.waitFor(() -> things(list).size() == 10, 10000));
        assertEquals("Bench Vise Jaw", things(list).get(0));
        assertTrue(Host.waitFor(() -> Host.texts(list).contains("Bench Vise Jaw") && Host.texts(list).contains("by tinker"), 10000));

        shadowOf(printables).clickMenuItem(R.id.action_sort);
        // The result is not asserted; if no dialog shows, the cast below fails instead.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 1000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        // Option 1 of the sort dialog reorders the first page so that Lamp Shade leads.
        assertTrue(Host.waitFor(() -> things(list).size() == 10 && things(list).get(0).equals("Lamp Shade"), 10000));
        assertEquals(Arrays.asList("Lamp Shade", "Pencil Cup", "Spool Holder", "Tag Ring", "Cable Clip", "Drawer Pull",
                "Knob Set", "Phone Stand", "Bench Vise Jaw", "Desk Hook"), things(list));

        // Selecting row 9, the last of the 10 loaded, makes the list fetch the next page: 2 more
        // things, 12 in all.
        list.setSelection(9);
        assertTrue(Host.waitFor(() -> things(list).size() == 12, 10000));
        assertEquals(Arrays.asList("Gear Pair", "Hinge Pin"), things(list).subList(10, 12));

        // A submitted search lists the library's matching things only.
        search(printables, "clip");
        assertTrue(Host.waitFor(() -> things(list).equals(Arrays.asList("Cable Clip")), 10000));

        // The floating button opens the printer status screen.
        printables.findViewById(R.id.fab).performClick();
        assertEquals(PrinterStatusActivity.class.getName(), shadowOf(printables).getNextStartedActivity().getComponent().getClassName());
    }
}
