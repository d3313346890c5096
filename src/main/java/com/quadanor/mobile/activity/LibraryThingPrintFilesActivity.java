/*
 * Lists what can be printed for one library thing: first the layouts for the default printer, then
 * the thing's files, each in its own headed section of a CompositeAdapter. Sign-in is checked
 * first; a signed-out user gets a sign-out broadcast and the screen closes. The two lists load one
 * after the other, with each request's future kept in pendingLoad, and onLoadCompleted fills the
 * adapter and sets the click listener. Row clicks are wired in onResume, and only when an active
 * printer exists. They open PrintThingLayoutActivity or PrintThingFileActivity with the chosen
 * item.
 */
package com.quadanor.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import c.a.a.a.a.h;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.LogoutReceiver;
import com.quadanor.api.ThingiverseClient;
import com.quadanor.api.model.Layout;
import com.quadanor.api.model.LibraryThing;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingFile;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.printing.PrintThingFileActivity;
import com.quadanor.mobile.activity.printing.PrintThingLayoutActivity;
import com.quadanor.mobile.widget.ThingItemView;
import com.quadanor.ui.DisplayUtils;
import com.quadanor.ui.widget.CompositeAdapter;
import com.quadanor.ui.widget.ThingListItem;

import java.util.List;

public class LibraryThingPrintFilesActivity extends BaseActivity {
    private static final String TAG = "LibraryThingPrintFilesActivity";
    /**
     * Holds one headed section per non-empty list, with layouts added before files.
     */
    CompositeAdapter thingAdapter;
    /**
     * Inflated in onCreate, but attached to the list only when a load ends with nothing to show.
     */
    View noResultsFooter;
    View loadingFooter;
    ListView listView;
    boolean loaded;
    /**
     * Future of the request now running: first the layouts call, then the files call that replaces
     * it. A new load starts only once this future is done or cancelled.
     */
    Future pendingLoad;
    ThingiverseClient thingService;
    LibraryThing thing;
    h loadingIndicator;
    private final int timeoutMs = 10000;
    /**
     * Null until the first load completes, so row clicks before then do nothing.
     */
    ItemClickListener itemClickListener;
    
    private ItemClickListener getItemClickListener()
    {
        return this.itemClickListener;
    }
    
    // Loads the layouts for the default printer first, then the thing's files.
    private void loadLayoutsAndFiles()
    {
        // Any earlier no-results footer is taken off before loading again.
        this.listView.removeFooterView(this.noResultsFooter);
        // Guards against overlapping loads; while a request is in flight, this call does nothing.
        if ((this.pendingLoad == null) || ((this.pendingLoad.isDone()) || (this.pendingLoad.isCancelled()))) {
            Printer defaultPrinter = ((QuadaNorMobileApp) this.getApplication()).getPrinterManager().getDefaultPrinter();
            this.pendingLoad = this.thingService.listLayouts(this.thing.getThing(), defaultPrinter, new FutureCallback() {
                @Override
                public void onCompleted(Exception e, Object result)
                {
                    this.onLayoutsLoaded(e, (List) result);
                }
                
                public void onLayoutsLoaded(Exception e, final List<Layout> layouts)
                {
                    // A layout error is only logged. The files still load, and the layouts list,
                    // which may be null, is passed along.
                    if (e != null) {
                        Log.w(LibraryThingPrintFilesActivity.TAG, "error getting layouts " + e);
                    }
                    // pendingLoad now tracks the files request, so the guard above covers the
                    // whole chain.
                    LibraryThingPrintFilesActivity.this.pendingLoad = LibraryThingPrintFilesActivity.this.thingService.listThingFiles(LibraryThingPrintFilesActivity.this.thing.getThing(), new FutureCallback() {
                        @Override
                        public void onCompleted(Exception e, Object result)
                        {
                            this.onThingFilesLoaded(e, (List) result);
                        }
                        
                        public void onThingFilesLoaded(Exception e, List<ThingFile> files)
                        {
                            // Files are passed only on success. On failure, onLoadCompleted gets
                            // the error with a null list and still shows any layouts.
                            if ((e == null) && (files != null)) {
                                LibraryThingPrintFilesActivity.this.onLoadCompleted(e, layouts, files);
                            } else {
                                LibraryThingPrintFilesActivity.this.onLoadCompleted(e, layouts, null);
                            }
                        }
                    });
                }
            });
        }
    }
    
    private void setItemClickListener(ItemClickListener listener)
    {
        this.itemClickListener = listener;
    }
    
    private void showNoResults()
    {
        ((TextView) this.noResultsFooter.findViewById(R.id.subtitleTextView)).setText(this.getString(R.string.no_results));
    }
    
    @Override
    public String getScreenTitle()
    {
        return "LibraryThingPrintFiles";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_library_thing_files);
        this.thingService = ((QuadaNorMobileApp) this.getApplication()).getThingiverseClient();
        // thingService is fetched before this check. A signed-out user gets the sign-out
        // broadcast, and the screen finishes without building the list.
        if (!((QuadaNorMobileApp) this.getApplication()).getAuthManager().isSignedIn()) {
            Intent signOutIntent = new Intent(this.getBaseContext(), LogoutReceiver.class);
            signOutIntent.setAction("com.quadanor.action.SIGNOUT");
            this.sendBroadcast(signOutIntent);
            this.finish();
        } else {
            // Without the print action, the LibraryThing comes from saved state, or from the
            // intent extras on a fresh start. The print action instead wraps the intent's plain
            // Thing and ignores saved state.
            if ((this.getIntent() == null) || (!"com.quadanor.action.ACTION_PRINT".equals(this.getIntent().getAction()))) {
                if (savedInstanceState == null) {
                    savedInstanceState = this.getIntent().getExtras();
                }
                this.thing = savedInstanceState.getParcelable("com.quadanor.ui.EXTRA_LIBRARY_THING");
            } else {
                this.thing = new LibraryThing((Thing) this.getIntent().getParcelableExtra("com.quadanor.EXTRA_THING"));
            }
            // A missing thing, or one with no inner Thing, closes the screen.
            if ((this.thing != null) && (this.thing.getThing() != null)) {
                Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
                toolbar.setTitle(this.thing.getThing().getName());
                this.setSupportActionBar(toolbar);
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                this.getSupportActionBar().setDisplayShowHomeEnabled(true);
                this.listView = (ListView) this.findViewById(R.id.listView);
                this.loadingFooter = this.findViewById(R.id.footerLoading);
                // Inflated without a parent because the ListView attaches it itself as a footer.
                this.noResultsFooter = this.getLayoutInflater().inflate(R.layout.footer_no_results, null);
                // The loading footer spins until onLoadCompleted hides it.
                this.loadingFooter.findViewById(R.id.progress_loading).startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_rotate));
                // The divider height is 1dp, converted to pixels for this screen's density.
                this.listView.setDividerHeight(DisplayUtils.dpToPx(this, 1));
                // Section headers use row_library_header, with their text in text1.
                this.thingAdapter = new CompositeAdapter(this, R.layout.row_library_header, R.id.text1);
                this.listView.setAdapter(this.thingAdapter);
                this.loadLayoutsAndFiles();
            } else {
                Log.w(LibraryThingPrintFilesActivity.TAG, "thing from savedInstanceState is null, finishing...");
                this.finish();
            }
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Checked on every resume, so coming back after picking a printer turns clicks on. With no
        // active printer, a toast asks for one and clicks stay as they were.
        this.enableItemClicks();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("com.quadanor.ui.EXTRA_LIBRARY_THING", this.thing);
    }
    
    /**
     * Called once the files request finishes. Example: 2 layouts and an empty file list give a
     * single layouts section, while null layouts and no files give an empty adapter and the
     * no-results footer.
     */
    public void onLoadCompleted(Exception e, List<? extends Layout> layouts, List<ThingFile> files)
    {
        Log.d(LibraryThingPrintFilesActivity.TAG, "onCompleted, "
                + (layouts != null ? String.valueOf(layouts.size()) : "(null)") + " layout(s); "
                + (files != null ? String.valueOf(files.size()) : "(null)") + " thingFiles(s)");
        // The loading footer is hidden whether or not the load succeeded.
        this.loadingFooter.setVisibility(View.GONE);
        if (this.loadingIndicator != null) {
            this.loadingIndicator.a();
        }
        // Only the files request's error arrives here. Its message is shown as a toast, and any
        // layouts still fill the list.
        if (e != null) {
            Log.e(LibraryThingPrintFilesActivity.TAG, "Exception: " + e);
            this.thingAdapter.getCount();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        this.loaded = true;
        // A null or empty list adds no section, so no empty header appears.
        if ((layouts != null) && (!layouts.isEmpty())) {
            ArrayAdapter<Layout> layoutAdapter = new ThingListAdapter<>(this);
            for (Layout layout : layouts) {
                layoutAdapter.add(layout);
            }
            this.thingAdapter.addSection(this.getString(R.string.layouts), layoutAdapter);
        }
        if ((files != null) && (!files.isEmpty())) {
            ArrayAdapter<ThingFile> fileAdapter = new ThingListAdapter<>(this);
            for (ThingFile file : files) {
                fileAdapter.add(file);
            }
            this.thingAdapter.addSection(this.getString(R.string.files), fileAdapter);
        }
        // Set only after the data is in. A layout opens the layout print screen and a file opens
        // the file print screen, each with the item as an extra.
        this.setItemClickListener(new ItemClickListener() {
            @Override
            public void onLayoutClicked(Layout layout)
            {
                Intent intent = new Intent(LibraryThingPrintFilesActivity.this, PrintThingLayoutActivity.class);
                intent.putExtra("EXTRA_LAYOUT", layout);
                LibraryThingPrintFilesActivity.this.startActivity(intent);
            }

            @Override
            public void onFileClicked(ThingFile file)
            {
                Intent intent = new Intent(LibraryThingPrintFilesActivity.this, PrintThingFileActivity.class);
                intent.putExtra("EXTRA_FILE", file);
                LibraryThingPrintFilesActivity.this.startActivity(intent);
            }
        });
        if (this.thingAdapter.getCount() == 0) {
            // Added as a non-selectable footer, so clicks on it are not treated as row selections.
            this.listView.addFooterView(this.noResultsFooter, null, false);
            this.showNoResults();
        }
        // Tells the list that the sections changed so it redraws.
        this.thingAdapter.notifyDataSetChanged();
    }
    
    protected void enableItemClicks()
    {
        // Without an active printer no click listener is set here, and the toast asks the user to
        // choose one.
        if (((QuadaNorMobileApp) this.getApplication()).getActivePrinter() == null) {
            Toast.makeText(this, this.getString(R.string.choose_printer_first), Toast.LENGTH_LONG).show();
        } else {
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Before the first load completes there is no item listener, so clicks are
                    // ignored.
                    if (LibraryThingPrintFilesActivity.this.getItemClickListener() != null) {
                        // The row is marked as selected before the print screen opens.
                        LibraryThingPrintFilesActivity.this.thingAdapter.setSelectedPosition(position);
                        Object item = LibraryThingPrintFilesActivity.this.thingAdapter.getItem(position);
                        // Only layouts and files are dispatched; any other item is ignored.
                        if (item instanceof Layout) {
                            LibraryThingPrintFilesActivity.this.getItemClickListener().onLayoutClicked((Layout) item);
                        } else if (item instanceof ThingFile) {
                            LibraryThingPrintFilesActivity.this.getItemClickListener().onFileClicked((ThingFile) item);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Builds rows for either layouts or files from one small library row layout. The resource id 0
     * passed to ArrayAdapter goes unused because getView inflates its own rows.
     */
    private class ThingListAdapter<T> extends ArrayAdapter<T> {
        private LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        private ThingListAdapter(Context context)
        {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ThingItemView holder;
            // A fresh row gets a new ThingItemView, while a recycled row reuses the holder kept in
            // its tag, which must be a ThingItemView.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_thing_library_small, null);
                holder = new ThingItemView(convertView);
            } else {
                holder = (ThingItemView) convertView.getTag();
            }
            // The holder is rebound on every call, since a recycled row may have shown another
            // item.
            holder.position = position;
            ThingListItem.Mode mode = ThingListItem.Mode.IGNORE;
            Object item = getItem(position);
            if (item instanceof Layout) {
                holder.bind(convertView, (Layout) item, mode);
            } else if (item instanceof ThingFile) {
                holder.bind(convertView, (ThingFile) item, mode);
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }
    }
    
    /**
     * Receives the item of the clicked row, split by type into a layout or a file callback.
     */
    private interface ItemClickListener {
        void onLayoutClicked(Layout layout);

        void onFileClicked(ThingFile file);
    }
}
