package com.quadanor.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quadanor.api.LogoutReceiver;
import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;
import com.quadanor.mobile.fragment.library.selection.SelectionFragment;

/**
 * The base of the app's screens: the navigation drawer, the search item, the user's preferences
 * and the up arrow.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected DrawerLayout drawerLayout;
    protected ListView navList;
    private ActionBarDrawerToggle drawerToggle;

    public abstract String getScreenTitle();

    public static SharedPreferences getUserPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().trackEvent(this, "screen " + getScreenTitle(), null);
    }

    /**
     * Fills the drawer with the screens that have no other way in: the library, the printers,
     * About, Feedback, and signing out.
     */
    protected void setupNavDrawer() {
        final String[] entries = getResources().getStringArray(R.array.nav_entries);
        navList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                switch (position) {
                    case 0:
                        startActivity(new Intent("com.quadanor.mobile.action.ACTION_FOLDER_LIST").putExtra("EXTRA_FOLDER_ID", (String) null));
                        break;
                    case 1:
                        startActivity(new Intent("com.quadanor.mobile.action.ACTION_PRINTER_LIST"));
                        break;
                    case 2:
                        startActivity(new Intent(BaseActivity.this, AboutActivity.class));
                        break;
                    case 3:
                        startActivity(new Intent(BaseActivity.this, FeedbackActivity.class));
                        break;
                    default:
                        Intent signOut = new Intent(BaseActivity.this, LogoutReceiver.class);
                        signOut.setAction("com.quadanor.action.SIGNOUT");
                        sendBroadcast(signOut);
                        break;
                }
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * Gives the search item of the menu its search view. A submitted query goes to the screen's
     * search.
     */
    protected void setupSearch(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            SearchView searchView = new SearchView(this);
            searchView.setQueryHint(getString(R.string.search_hint));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    search(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
            MenuItemCompat.setActionView(searchItem, searchView);
        }
    }

    /** Searches for a submitted query; a screen without a search ignores it. */
    protected void search(String query) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.action_sort) {
            new SelectionFragment().show(getSupportFragmentManager(), "sort");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
