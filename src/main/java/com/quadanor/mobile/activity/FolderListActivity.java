/*
 * Shows one library folder, either as its subfolders in a FolderFragment or, when the folder's
 * content type is nonzero, as its things in a ThingListFragment. The folder arrives in the intent
 * extras as a parcel or an id, and those extras are also what gets saved for recreation. Clicking
 * a folder starts the folder-list action again, and clicking a thing starts the library detail
 * action. A search swaps in a library thing list on the back stack, and collapsing the search view
 * pops it with Back. The options menu follows whichever fragment is in the container.
 */
package com.quadanor.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.quadanor.api.model.Folder;
import com.quadanor.api.model.Thing;
import com.quadanor.mobile.R;
import com.quadanor.mobile.fragment.ThingListFragment;
import com.quadanor.mobile.fragment.library.FolderFragment;
import com.quadanor.mobile.fragment.library.selection.SelectionFragment;

public class FolderListActivity extends BaseActivity implements SelectionFragment.SelectionListener {
    public static final String TAG = "FolderListActivity";
    /**
     * The fragment in R.id.container. It can go stale after a back-stack change, so menu creation
     * and search read it again from the fragment manager.
     */
    private Fragment currentFragment;
    private SharedPreferences preferences;
    
    @Override
    public String getScreenTitle()
    {
        return "FolderList";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_folder_list);
        // On a fresh start the intent extras are read instead, so the launching intent is expected
        // to carry extras holding EXTRA_FOLDER or EXTRA_FOLDER_ID.
        if (savedInstanceState == null) {
            savedInstanceState = this.getIntent().getExtras();
        }
        Folder folder = savedInstanceState.getParcelable("EXTRA_FOLDER");
        String folderId = savedInstanceState.getString("EXTRA_FOLDER_ID");
        this.preferences = this.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // A full Folder takes priority over a bare id.
        if (folder != null) {
            folderId = folder.getId();
        }
        // After recreation the fragment manager has already restored the fragment, so a new one is
        // built only when the container is empty.
        this.currentFragment = this.getSupportFragmentManager().findFragmentById(R.id.container);
        if (this.currentFragment == null) {
            if (folder != null) {
                // Example: a content type of 0 lists subfolders, while any other value, say 1,
                // lists the folder's things by its id.
                if (folder.getContentType() != 0) {
                    this.currentFragment = ThingListFragment.newInstance(ThingListFragment.SourceType.USER_LIBRARY, ThingListFragment.StyleType.LIBRARY, folder.getId());
                } else {
                    this.currentFragment = FolderFragment.newInstance(folder);
                }
            } else {
                this.currentFragment = FolderFragment.newInstance(folderId);
            }
            this.getSupportFragmentManager().beginTransaction().replace(R.id.container, this.currentFragment).commit();
        }
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        CharSequence title;
        // With only an id there is no name, so the generic library-folder title is used. A folder
        // name is parsed as HTML so that entities in it show as text.
        if (folder == null) {
            title = this.getString(R.string.library_folder);
        } else {
            title = Html.fromHtml(folder.getName());
        }
        toolbar.setTitle(title);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Listeners are set on every create, whether the fragment is restored or new, since the
        // container holds one of these two types.
        if (!(this.currentFragment instanceof FolderFragment)) {
            this.setFragmentListener((ThingListFragment) this.currentFragment);
        } else {
            this.setLibraryFragmentListener((FolderFragment) this.currentFragment);
        }
        // drawerLayout and navList are inherited fields, assigned here before setupNavDrawer is
        // called.
        this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        this.navList = (ListView) this.findViewById(R.id.left_drawer);
        this.setupNavDrawer();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Read again because a search may have pushed a thing list, or Back may have popped it,
        // since onCreate.
        this.currentFragment = this.getSupportFragmentManager().findFragmentById(R.id.container);
        // A thing list gets the sort menu. A folder list, or an empty container, gets the search
        // menu. action_search is looked up in either one.
        if ((this.currentFragment != null) && (!(this.currentFragment instanceof FolderFragment))) {
            this.getMenuInflater().inflate(R.menu.main_sort, menu);
        } else {
            this.getMenuInflater().inflate(R.menu.main_search, menu);
        }
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                // Collapsing the search view presses Back, which pops the search thing list that
                // search() pushed.
                FolderListActivity.this.onBackPressed();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                // Returning true lets the search view expand.
                return true;
            }
        });
        this.setupSearch(menu);
        return true;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under the keys the intent carries, where onCreate reads them back.
        outState.putAll(this.getIntent().getExtras());
    }
    
    @Override
    public void onSortSelected(String sort)
    {
        // A sort reaches only a thing list; a folder list ignores it.
        if (this.currentFragment instanceof ThingListFragment) {
            ((ThingListFragment) this.currentFragment).setSort(sort);
        }
    }
    
    /** Searches the user's library; a folder list gives way to a thing list, which Back leaves. */
    @Override
    protected void search(String query)
    {
        this.currentFragment = this.getSupportFragmentManager().findFragmentById(R.id.container);
        // A thing list already in place is reused and just given the new query.
        if (!(this.currentFragment instanceof ThingListFragment)) {
            this.currentFragment = ThingListFragment.newInstance(ThingListFragment.SourceType.USER_LIBRARY, ThingListFragment.StyleType.LIBRARY, null);
            // The new fragment needs the detail-opening listener, because onCreate wired up only
            // the fragment present then.
            this.setFragmentListener((ThingListFragment) this.currentFragment);
            this.getSupportFragmentManager().beginTransaction().replace(R.id.container, this.currentFragment).addToBackStack(null).commit();
        }
        ((ThingListFragment) this.currentFragment).search(query);
    }
    
    void setFragmentListener(ThingListFragment fragment)
    {
        // Each selected thing starts the library-thing-detail action, with the thing under the key
        // LibraryThingDetailActivity reads from its extras.
        fragment.setListener(new ThingListFragment.OnThingSelectedListener() {
            @Override
            public void onThingSelected(Thing thing)
            {
                Log.i(FolderListActivity.TAG, "library thing clicked " + thing);
                Intent intent = new Intent("com.quadanor.mobile.action.ACTION_LIBRARY_THING_DETAIL");
                intent.putExtra("com.quadanor.ui.EXTRA_THING", thing);
                FolderListActivity.this.startActivity(intent);
            }
        });
    }
    
    void setLibraryFragmentListener(FolderFragment fragment)
    {
        // Each clicked folder starts the folder-list action, with the folder under EXTRA_FOLDER,
        // the key onCreate reads.
        fragment.setListener(new FolderFragment.FolderClickListener() {
            @Override
            public void onFolderClicked(Folder folder)
            {
                Log.i(FolderListActivity.TAG, "folder clicked " + folder);
                Intent intent = new Intent("com.quadanor.mobile.action.ACTION_FOLDER_LIST");
                intent.putExtra("EXTRA_FOLDER", folder);
                FolderListActivity.this.startActivity(intent);
            }
        });
    }
}
