/*
 * The folder id travels in the arguments. With no id, the client's top folder list is loaded;
 * otherwise the folder is fetched and its sub-folders are shown. Either request ends in
 * showFolders, which hides the loading footer and appends what came back to an adapter that
 * renders names through Html.fromHtml. A tap passes the tapped Folder to the listener, if one is
 * set.
 */
package com.quadanor.mobile.fragment.library;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.ThingiverseClient;
import com.quadanor.api.model.Folder;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;

import java.util.List;

/**
 * Lists the folders of the user's library: the top folders, or the sub-folders of one folder. A
 * tap on a folder goes to the listener.
 */
public class FolderFragment extends Fragment {
    private static final String TAG = "FolderFragment";
    private static final String ARG_FOLDER_ID = "EXTRA_FOLDER_ID";

    private FolderClickListener listener;
    private ArrayAdapter<Folder> adapter;
    private View loadingFooter;

    public interface FolderClickListener {
        void onFolderClicked(Folder folder);
    }

    /**
     * Only the folder's id is kept, so the sub-folders come from a fresh fetch, not from the
     * passed object.
     */
    public static FolderFragment newInstance(Folder folder) {
        return newInstance(folder.getId());
    }

    /**
     * A null id lists the top folders of the library.
     */
    public static FolderFragment newInstance(String folderId) {
        FolderFragment fragment = new FolderFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_FOLDER_ID, folderId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The listener is not kept in the arguments, so a fragment the system re-creates has none
     * until this is called again; without one, taps are ignored.
     */
    public void setListener(FolderClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_folders, container, false);
        loadingFooter = rootView.findViewById(R.id.footerLoading);
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // getView is overridden so that each row's text is the name parsed from HTML instead of
        // the Folder's toString.
        adapter = new ArrayAdapter<Folder>(getActivity(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, view, parent);
                // Names from the server may hold HTML entities.
                row.setText(Html.fromHtml(getItem(position).getName()));
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onFolderClicked(adapter.getItem(position));
                }
            }
        });

        ThingiverseClient client = ((QuadaNorMobileApp) getActivity().getApplication()).getThingiverseClient();
        String folderId = getArguments().getString(ARG_FOLDER_ID);
        if (folderId == null) {
            client.listFolders(new FutureCallback<List<Folder>>() {
                @Override
                public void onCompleted(Exception e, List<Folder> folders) {
                    showFolders(e, folders);
                }
            });
        } else {
            client.getFolder(folderId, new FutureCallback<Folder>() {
                @Override
                public void onCompleted(Exception e, Folder folder) {
                    // A missing folder yields null, which showFolders treats as an empty result.
                    showFolders(e, folder != null ? folder.getFolders() : null);
                }
            });
        }
        return rootView;
    }

    /**
     * Runs on success and failure alike: the footer always goes away, an error is only logged, and
     * a null list leaves the rows empty. The adapter is made anew in each onCreateView, so addAll
     * does not duplicate rows from an earlier view.
     */
    private void showFolders(Exception e, List<Folder> folders) {
        loadingFooter.setVisibility(View.GONE);
        if (e != null) {
            Log.w(TAG, "Exception: " + e);
        }
        if (folders != null) {
            adapter.addAll(folders);
        }
    }
}
