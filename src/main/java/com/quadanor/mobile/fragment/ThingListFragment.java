/*
 * Shows a paged, endlessly scrolling list of things fetched through the app's ThingiverseClient,
 * choosing the server query by source type or by a search and drawing rows in one of three styles.
 * onCreateView builds the views and pull-to-refresh, restores saved fields, sets the adapter and
 * calls loadMore for the first page. loadMore derives the next page number from the adapter's row
 * count and starts one request. Each request's callback funnels into onPageLoaded, which appends
 * rows, swaps the footers and sets endReached on a short page. The adapter calls loadMore again
 * whenever the last row is drawn, so scrolling pulls pages until endReached. Source, style,
 * username, collection and folder survive recreation through the saved-instance Bundle; sort and
 * search are not saved.
 */
package com.quadanor.mobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.quadanor.api.ThingiverseClient;
import com.quadanor.api.errors.NoResultsException;
import com.quadanor.api.model.LibraryThing;
import com.quadanor.api.model.SearchFutureCallback;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.printing.PrinterStatusActivity;
import com.quadanor.ui.QuadanorApplication;
import com.quadanor.ui.widget.LargeThingRowHolder;
import com.quadanor.ui.widget.LibraryThingRowHolder;
import com.quadanor.ui.widget.ThingListItem;
import com.quadanor.ui.widget.ThingViewHolder;

import java.util.List;

/**
 * Settings are plain fields rather than fragment arguments, so newInstance and onSaveInstanceState
 * are the only ways they are filled.
 */
public class ThingListFragment extends Fragment {
    public static final String TAG = "ThingListFragment";

    /**
     * noResultsFooter is added only when a finished list has no rows; progressFooter is the
     * spinner row kept last while more pages may come; loadingFooter comes from the layout and
     * shows during the first load and during a reload.
     */
    View noResultsFooter;
    View progressFooter;
    View loadingFooter;
    ListView listView;

    c.a.a.a.a.h pullToRefresh;

    /**
     * Used both as the per-page count sent to the server and as the divisor that turns the row
     * count into pages loaded, so the two must stay in step.
     */
    private final int pageSize = 10;

    ThingiverseClient thingService;

    ArrayAdapter<Thing> adapter;
    /**
     * The one request in flight; the raw (Future) casts let each client call's differently typed
     * future be stored here.
     */
    Future<Response<List<? extends Thing>>> pendingRequest;

    /**
     * Set once a page comes back short or empty; getView then stops calling loadMore, and only
     * reload clears it again.
     */
    boolean endReached;

    private View rootView;

    /**
     * Only the fab gets this listener in the shown code; it opens PrinterStatusActivity, and any
     * other view would instead fire the implicit printer-list action.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fab) {
                startActivity(new Intent(getActivity(), PrinterStatusActivity.class));
            } else {
                startActivity(new Intent("com.quadanor.mobile.action.ACTION_PRINTER_LIST"));
            }
        }
    };

    SourceType source;
    StyleType style;

    String username;
    long collectionId;
    String folderId;
    String sort;
    String search;

    /**
     * Writes straight into the new fragment's fields; sort and search start null, so the first
     * load uses the source branch.
     */
    public static ThingListFragment newInstance(SourceType src,
                                                StyleType style,
                                                String username,
                                                long collectionId, String
                                                        folder) {

        ThingListFragment out = new ThingListFragment();
        out.source = src;
        out.style = style;
        out.username = username;
        out.collectionId = collectionId;
        out.folderId = folder;
        return out;
    }

    /**
     * For sources that need no user or collection: username is null and collectionId is 0.
     */
    public static ThingListFragment newInstance(SourceType src,
                                                StyleType style,
                                                String folder) {

        return newInstance(src, style, null, 0, folder);
    }

    /**
     * Ordinals go into the saved Bundle, so reordering constants changes which source a recreated
     * fragment loads.
     */
    public enum SourceType {
        NEWEST,
        FEATURED,
        MADE,
        POPULAR,
        MY_HISTORY, MY_FAVORITES,
        USER_THINGS, USER_COPIES, USER_FAVORITES, USER_COLLECTION,
        USER_LIBRARY,
    }
    /**
     * Also saved by ordinal; getView picks the row layout and holder class from it.
     */
    public enum StyleType {
        LARGE, SMALL, LIBRARY
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {

        // Needs the fragment to be attached, since getActivity supplies the application.
        final QuadanorApplication app = (QuadanorApplication) getActivity().getApplication();

        thingService = app.getThingiverseClient();
        rootView = inflater.inflate(R.layout.fragment_list, null);
        listView = (ListView) rootView.findViewById(R.id.listView);
        rootView.findViewById(R.id.fab).setOnClickListener(clickListener);

        // The anonymous callback passed in below calls reload, so a pull clears the list and
        // fetches again from page 1.
        pullToRefresh = new c.a.a.a.a.h(rootView.getContext());
        c.a.a.a.a.a_2.a(getActivity())
                .a((ViewGroup) rootView)
                .a()
                .a(new c.a.a.a.a.a.b_2() {
                    @Override
                    public void a(View v) {
                        reload();
                    }
                })
                .a(pullToRefresh);

        loadingFooter = rootView.findViewById(R.id.footerLoading);
        // Starts GONE; onPageLoaded makes it visible after the first page, while loadingFooter
        // covers the first load.
        progressFooter = inflater.inflate(R.layout.footer_loading, null);
        progressFooter.setVisibility(View.GONE);
        noResultsFooter = inflater.inflate(R.layout.footer_no_results, null);

        // A single Animation instance drives both spinners.
        Animation rotation = AnimationUtils.loadAnimation(getActivity(),  R.anim.progress_rotate);
        progressFooter.findViewById(R.id.progress_loading).startAnimation(rotation);
        loadingFooter.findViewById(R.id.progress_loading).startAnimation(rotation);

        listView.addFooterView(progressFooter, null, false);

        // After recreation the fields hold defaults, so they are read back under the same keys
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            style = StyleType.values()[savedInstanceState.getInt("EXTRA_STYLE")];
            source = SourceType.values()[savedInstanceState.getInt("EXTRA_SOURCE")];
            username = savedInstanceState.getString("EXTRA_USERNAME_FOR_SOURCE");
            collectionId = savedInstanceState.getLong("EXTRA_COLLECTION_ID_FOR_SOURCE");
            folderId = savedInstanceState.getString("EXTRA_FOLDER_ID_FOR_SOURCE");
        }

        ThingListItem.ThingClickAction defaultClick = null;
        if (style == StyleType.SMALL || style == StyleType.LIBRARY) {
            defaultClick = ThingListItem.ThingClickAction.IGNORE;
        }

        adapter = new ThingAdapter(getActivity());
        listView.setAdapter(adapter);

        // position indexes the adapter directly; the footers were added as not selectable, and
        // clicks are dropped while no listener is set.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getListener() != null) {
                    Thing thing = adapter.getItem(position);
                    getListener().onThingSelected(thing);
                }
            }
        });

        // Each new view starts from whatever the adapter holds, which is freshly created above, so
        // this requests page 1.
        loadMore();


        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // source and style must be non-null here, as their ordinals are taken.
        outState.putInt("EXTRA_SOURCE", source.ordinal());
        outState.putInt("EXTRA_STYLE", style.ordinal());
        outState.putString("EXTRA_USERNAME_FOR_SOURCE", username);
        outState.putLong("EXTRA_COLLECTION_ID_FOR_SOURCE", collectionId);
        outState.putString("EXTRA_FOLDER_ID_FOR_SOURCE", folderId);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bottom padding of content_frame is removed once a default printer exists or the
        // printer list is non-empty.
        if (PrinterManager.getInstance().getDefaultPrinter() != null ||
                (PrinterManager.getInstance().getPrinters() != null
                        && PrinterManager.getInstance().getPrinters().size() != 0)) {
            rootView.findViewById(R.id.content_frame).setPadding(0, 0, 0, 0);
            PrinterManager.getInstance().getDefaultPrinter();
        }
    }

    /**
     * A request still running is cancelled, so its page is not added; endReached is reset and the
     * adapter emptied first, so the page computed in loadMore goes back to 1.
     */
    private void reload() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        // remove all items and redownload
        endReached = false;
        adapter.clear();

        progressFooter.setVisibility(View.GONE);
        loadingFooter.setVisibility(View.VISIBLE);

        loadMore();
    }

    /**
     * A new sort restarts from page 1; only the USER_LIBRARY source sends the sort to the
     * server.
     */
    public void setSort(String sort) {

        this.sort = sort;

        reload();
    }

    /** Lists the user's library things that match the query, from page 1 once the list shows. */
    public void search(String query) {
        this.search = query;
        if (adapter != null) {
            reload();
        }
    }

    private void loadMore() {
        // Removing both footers first and re-adding progressFooter keeps exactly one spinner last
        // and clears a no-results footer left by an earlier empty result; this runs even when the
        // guard below returns.
        listView.removeFooterView(progressFooter);
        listView.removeFooterView(noResultsFooter);

        listView.addFooterView(progressFooter, null, false);

        // At most one request runs at a time; a request that is done or cancelled (reload cancels
        // a running one) no longer blocks, so reload can start a new one.
        if (pendingRequest != null) {
            if (!pendingRequest.isDone() && !pendingRequest.isCancelled()) {
                // already a request in the pipeline
                return;
            }
        }

        // Integer division, e.g. 25 rows gives 2 pages loaded and requests page 3; after reload
        // empties the adapter it gives page 1.
        int pagesLoaded = (adapter.getCount() / pageSize);
        int page = pagesLoaded + 1;

        /**
         * global callback
         */
        FutureCallback<List<Thing>> globalCallback = new FutureCallback<List<Thing>>() {
            public void onCompleted(final Exception ex, List<Thing> things) {
                handleThings(ex, things);
            }

            public void handleThings(final Exception ex, List<Thing> things) {
                onPageLoaded(ex, things);
            }
        };

        FutureCallback<List<ThingCopy>> copiesCallback = new FutureCallback<List<ThingCopy>>() {
            public void onCompleted(final Exception ex, List<ThingCopy> copies) {
                handleCopies(ex, copies);
            }

            public void handleCopies(final Exception ex, List<ThingCopy> copies) {
                onPageLoaded(ex, copies);
            }
        };

        FutureCallback<List<LibraryThing>> libraryCallback = new FutureCallback<List<LibraryThing>>() {
            public void onCompleted(final Exception ex, List<LibraryThing> things) {
                handleLibraryThings(ex, things);
            }

            public void handleLibraryThings(final Exception ex, List<LibraryThing> libraryThings) {
                onPageLoaded(ex, libraryThings);
            }
        };

        SearchFutureCallback<List<LibraryThing>> searchCallback = new SearchFutureCallback<List<LibraryThing>>() {
            public void onCompleted(Exception ex, List<LibraryThing> things, int size) {
                // The total size reported with the results is not used.
                onCompleted(ex, things);
            }

            public void onCompleted(Exception ex, List<LibraryThing> things) {
                // A search without hits ends as NoResultsException: an empty page.
                onPageLoaded(ex instanceof NoResultsException ? null : ex, things);
            }
        };

        // A non-null search takes precedence over every source, and stays in force for later pages
        // and reloads.
        if (search != null) {
            pendingRequest = (Future) thingService.searchLibrary(search, page, pageSize, searchCallback);
        } else if (source == SourceType.NEWEST) {
            pendingRequest = (Future) thingService.getNewest(page, pageSize, globalCallback);
        } else if (source == SourceType.FEATURED) {
            pendingRequest = (Future) thingService.getFeatured(page, pageSize, globalCallback);
        } else if (source == SourceType.POPULAR) {
            pendingRequest = (Future) thingService.getPopular(page, pageSize, globalCallback);
        } else if (source == SourceType.MADE) {
            pendingRequest = (Future) thingService.getCopies(page, pageSize, copiesCallback);
        } else if (source == SourceType.MY_HISTORY) {
            pendingRequest = (Future) thingService.getMyCopies(page, pageSize, globalCallback);
        } else if (source == SourceType.MY_FAVORITES) {
            pendingRequest = (Future) thingService.getMyLikes(page, pageSize, globalCallback);
        } else if (source == SourceType.USER_THINGS) {

            pendingRequest = (Future) thingService.listUserThings(
                    username, page, pageSize, globalCallback);

        } else if (source == SourceType.USER_FAVORITES) {
            pendingRequest = (Future) thingService.listUserLikes(username, page, pageSize, globalCallback);
        } else if (source == SourceType.USER_COPIES) {
            pendingRequest = (Future) thingService.listUserCopies(
                    username, page, pageSize, copiesCallback);
        } else if (source == SourceType.USER_COLLECTION) {
            pendingRequest = (Future) thingService.listCollectionThings(
                    collectionId, page, pageSize, globalCallback);
        } else if (source == SourceType.USER_LIBRARY) {
            // sort is null here until setSort has been called.
            pendingRequest = (Future) thingService.listFolderThings(
                    folderId, sort, page, pageSize, libraryCallback);
        } else {
            // Default to Newest as base case
            pendingRequest = (Future) thingService.getNewest(page, pageSize, globalCallback);
        }

    }

    /**
     * Runs for every finished request, successful or failed, and is also public so other code
     * could feed pages in.
     */
    public void onPageLoaded(final Exception ex, List<? extends Thing> things) {

        // The first completed page hides the layout's loader and reveals the list's own spinner
        // footer.
        progressFooter.setVisibility(View.VISIBLE);
        loadingFooter.setVisibility(View.GONE);

        if (pullToRefresh != null) {
            pullToRefresh.a();
        }
        // endReached stays false on failure. With fewer than pageSize rows (e.g. 7) the spinner is
        // removed; with 20 rows it stays, and drawing the last row again retries the same page.
        if (ex != null) {
            Log.e(TAG, "Exception: " + ex);
            if (adapter.getCount() < pageSize) {
                listView.removeFooterView(progressFooter);
            }
            return;
        }
        if (things != null) {
            for (Thing t : things) {
                adapter.add(t);
            }
        }
        // A page shorter than pageSize ends paging, e.g. 10 rows then 4. A last page of exactly 10
        // does not, so one more request runs and its empty result ends it.
        if (things == null || things.isEmpty() || things.size() < pageSize) {
            // we're out of results, signal to stop requesting results from server
            endReached = true;

            listView.removeFooterView(progressFooter);

            // The no-results footer appears only when the whole list is empty, not just the last
            // page.
            if (adapter.getCount() == 0) {
                listView.addFooterView(noResultsFooter, null, false);
                updateEmptyText();
            }
        }
    }

    /**
     * "me" selects the wording for the signed-in user's own USER_THINGS or USER_COPIES; every
     * other source gets the generic sentence.
     */
    private void updateEmptyText() {
        boolean isMe = "me".equals(username);
        String emptyText = "There are no results in this category.";
        if (source == SourceType.USER_THINGS) {
            emptyText = isMe
                ? "Start sharing your designs with the Thingiverse community!"
                : String.format("%s hasn't shared any Designs yet.", username);
        } else if (source == SourceType.USER_COPIES) {
            emptyText = isMe
                ? "Make something you downloaded from Thingiverse, and share it with the community!"
                : String.format("%s hasn't shared anything Made yet.", username);
        }
        TextView noResults = (TextView) noResultsFooter.findViewById(R.id.subtitleTextView);
        noResults.setText(emptyText);
    }

    /**
     * Rows are recycled: a new view gets a holder by style, a reused one reads its holder back
     * from the view's tag.
     */
    private class ThingAdapter extends ArrayAdapter<Thing> {
        private LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        private ThingAdapter(Context ctx) {
            // Resource id 0 because getView inflates its own layouts rather than using
            // ArrayAdapter's.
            super(ctx, 0);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ThingViewHolder holder;
            if (view == null) {
                if (style == StyleType.LARGE) {
                    view = inflater.inflate(R.layout.thing_row_large, null);
                    holder = new LargeThingRowHolder(view);
                } else if (style == StyleType.SMALL) {
                    view = inflater.inflate(R.layout.thing_row_small, null);
                    holder = new ThingViewHolder(view);
                } else if (style == StyleType.LIBRARY) {
                    view = inflater.inflate(R.layout.row_thing_library_small, null);
                    holder = new LibraryThingRowHolder(view);
                } else {
                    holder = null;
                }
            } else {
                holder = (ThingViewHolder) view.getTag();
            }


            // Trigger an infinite-scroll request when the last item is shown.
            holder.position = position;
            // Reached when the final row is drawn; repeat calls while a page is in flight return
            // early through the pendingRequest check in loadMore.
            if (position >= getCount() - 1 && !endReached) {
                loadMore();
            }

            // Every row gets IGNORE whatever the style; row taps reach the list's item-click
            // listener instead.
            ThingListItem.ThingClickAction defaultClick = ThingListItem.ThingClickAction.IGNORE;

            Thing thing = getItem(position);
            holder.updateFromThing(view, thing, defaultClick);
            return view;
        }


        @Override
        public long getItemId(int position) {
            // Row ids are the things' own ids rather than positions.
            return getItem(position).getId();
        }
    }

    public OnThingSelectedListener getListener() {
        return listener;
    }

    public void setListener(OnThingSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Not saved with the instance state, so it must be set again after recreation; while null,
     * taps do nothing.
     */
    OnThingSelectedListener listener;

    public interface OnThingSelectedListener {
        void onThingSelected(Thing thing);
    }
}
