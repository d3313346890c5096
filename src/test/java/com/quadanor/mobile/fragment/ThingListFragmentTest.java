/*
 * Robolectric tests of ThingListFragment: each fragment, built by newInstance from a source type
 * and a row style, is added to a bare AppCompatActivity. The test then waits until the list's
 * items, read back as thing names, match the order the cloud serves. show() gives the ListView,
 * names() reads the adapter, and assertLists combines the two with a check that the first name is
 * actually drawn. Further tests cover the empty-result message, a sort change made while a page is
 * loading, and a pull-to-refresh that must send exactly one more request.
 */
package com.quadanor.mobile.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quadanor.api.model.LibraryThing;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.quadanor.host.Host;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.fragment.ThingListFragment.SourceType;
import com.quadanor.mobile.fragment.ThingListFragment.StyleType;
import com.quadanor.standin.CloudStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThingListFragmentTest {
    private QuadaNorMobileApp app;
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        app = (QuadaNorMobileApp) RuntimeEnvironment.getApplication();
        cloud = Host.startCloud(app);
        // If sign-in fails, every test stops here.
        assertTrue(Host.signIn(app));
    }

    private static ListView show(ThingListFragment fragment) {
        // A new host activity is made on every call, so each list starts with no rows from a
        // previous one.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the fragment at once, so its view can be read on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return (ListView) fragment.getView().findViewById(R.id.listView);
    }

    /** The names of the things a list holds: a copy or a library thing by the thing it is of. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // The adapter's count includes the footer rows after the items; subtracting them leaves
        // only things.
        for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            Thing thing = (Thing) adapter.getItem(i);
            // A copy and a library thing are both named by the thing they are of, so the expected
            // lists hold plain thing names.
            if (thing instanceof ThingCopy) {
                thing = ((ThingCopy) thing).getThing();
            } else if (thing instanceof LibraryThing) {
                thing = ((LibraryThing) thing).getThing();
            }
            names.add(thing.getName());
        }
        return names;
    }

    private static void assertLists(List<String> expected, ThingListFragment fragment) {
        ListView list = show(fragment);
        // The failure message shows the source and the names actually listed.
        boolean listed = Host.waitFor(() -> names(list).equals(expected), 10000);
        assertTrue(fragment.source + ": " + names(list), listed);
        // The expected list must not be empty, since get(0) would throw; the check makes sure the
        // first name is drawn in a row and is not only held in the adapter.
        boolean shown = Host.waitFor(() -> Host.texts(list).contains(expected.get(0)), 2000);
        assertTrue(fragment.source + " shows " + Host.texts(list), shown);
    }

    @Test
    public void everySourceListsItsThingsInItsRowStyle() {
        assertLists(Arrays.asList("Bird Feeder", "Hose Clip", "Plant Label", "Seed Tray", "Tag Ring", "Gear Pair", "Drawer Pull",
                "Lamp Shade", "Hinge Pin", "Knob Set"), ThingListFragment.newInstance(SourceType.NEWEST, StyleType.LARGE, null));
        assertLists(Arrays.asList("Bird Feeder", "Drawer Pull", "Spool Holder", "Pencil Cup", "Cable Clip"),
                ThingListFragment.newInstance(SourceType.FEATURED, StyleType.SMALL, null));
        assertLists(Arrays.asList("Phone Stand", "Desk Hook", "Drawer Pull", "Spool Holder", "Bird Feeder", "Hinge Pin", "Gear Pair",
                "Cable Clip", "Plant Label", "Lamp Shade"), ThingListFragment.newInstance(SourceType.POPULAR, StyleType.LARGE, null));
        assertLists(Arrays.asList("Spool Holder", "Phone Stand", "Cable Clip"), ThingListFragment.newInstance(SourceType.MADE, StyleType.SMALL, null));
        assertLists(Collections.singletonList("My Phone Stand"), ThingListFragment.newInstance(SourceType.MY_HISTORY, StyleType.SMALL, null));
        assertLists(Arrays.asList("Desk Hook", "Spool Holder"), ThingListFragment.newInstance(SourceType.MY_FAVORITES, StyleType.SMALL, null));
        assertLists(Arrays.asList("Desk Hook", "Bench Vise Jaw", "Hinge Pin", "Gear Pair", "Hose Clip"),
                ThingListFragment.newInstance(SourceType.USER_THINGS, StyleType.SMALL, "tinker", 0, null));
        assertLists(Collections.singletonList("Cable Clip"), ThingListFragment.newInstance(SourceType.USER_COPIES, StyleType.SMALL, "tinker", 0, null));
        assertLists(Collections.singletonList("Cable Clip"), ThingListFragment.newInstance(SourceType.USER_FAVORITES, StyleType.SMALL, "tinker", 0, null));
        assertLists(Arrays.asList("Cable Clip", "Phone Stand", "Drawer Pull"),
                ThingListFragment.newInstance(SourceType.USER_COLLECTION, StyleType.LARGE, null, 401, null));
        assertLists(Arrays.asList("Bird Feeder", "Plant Label", "Seed Tray"),
                ThingListFragment.newInstance(SourceType.USER_LIBRARY, StyleType.LIBRARY, "11"));
    }

    @Test
    public void anEmptyListSaysSo() {
        // This library yields no things, so only the empty message is shown and names() finds
        // nothing.
        ListView list = show(ThingListFragment.newInstance(SourceType.USER_LIBRARY, StyleType.LIBRARY, "12"));
        assertTrue(Host.waitFor(() -> Host.texts(list).contains("There are no results in this category."), 10000));
        assertEquals(0, names(list).size());
    }

    @Test
    public void aQueryChangedWhileAPageLoadsListsInTheNewOrder() {
        ThingListFragment fragment = ThingListFragment.newInstance(SourceType.USER_LIBRARY, StyleType.LIBRARY, "11");
        ListView list = show(fragment);
        // Changed right after show(), while the first page is still loading, and the final rows
        // must follow the new sort.
        fragment.setSort("creator");
        boolean listed = Host.waitFor(() -> names(list).equals(Arrays.asList("Plant Label", "Bird Feeder", "Seed Tray")), 5000);
        assertTrue(names(list).toString(), listed);
    }

    @Test
    public void aPullReloadsTheList() throws Exception {
        ThingListFragment fragment = ThingListFragment.newInstance(SourceType.FEATURED, StyleType.SMALL, null);
        ListView list = show(fragment);
        assertTrue(Host.waitFor(() -> names(list).size() == 5, 10000));
        // The number of featured requests so far, so that the wait can require exactly one more.
        int requests = Collections.frequency(cloud.log, "GET api.thingiverse.com/featured");
        SwipeRefreshLayout pull = Host.find(fragment.getView(), SwipeRefreshLayout.class);
        // setRefreshing only shows the spinner without calling the listener, so the listener is
        // read from the private field mListener and called as a swipe would call it; this depends
        // on the support library keeping that field name.
        pull.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // The list is reloaded with the same five rows, and the spinner is cleared.
        assertTrue(Host.waitFor(() -> Collections.frequency(cloud.log, "GET api.thingiverse.com/featured") == requests + 1
                && names(list).size() == 5 && !pull.isRefreshing(), 10000));
    }
}
