/*
 * Reads a Thing and a LibraryThing from the arguments. The Thing fills the view, and the
 * LibraryThing is handed on under the same key to LibraryThingPrintFilesActivity when the print
 * files button is tapped.
 */
package com.quadanor.mobile.fragment.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.quadanor.api.model.LibraryThing;
import com.quadanor.api.model.Thing;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.LibraryThingPrintFilesActivity;

/**
 * A library thing's description: its image, name, creator and text, and the way on to its print
 * files.
 */
public class LibraryThingDescriptionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_library_thing_description, container, false);
        // The Thing must be present: its fields are read without a null check, so a missing one
        // throws on the first access below.
        Thing thing = getArguments().getParcelable("com.quadanor.ui.EXTRA_THING");
        final LibraryThing libraryThing = getArguments().getParcelable("com.quadanor.ui.EXTRA_LIBRARY_THING");

        ImageView image = (ImageView) rootView.findViewById(R.id.description_image);
        if (thing.getImageHolder() != null) {
            // Shows the placeholder box while the large image loads; without an image holder the
            // view keeps its layout default.
            Ion.with(image).placeholder(R.drawable.bg_thing_small_box).load(thing.getImageHolder().getLargeImageURL());
        }
        if (thing.getName() != null) {
            ((TextView) rootView.findViewById(R.id.description_name)).setText(Html.fromHtml(thing.getName()));
        }
        // Falls back to the unknown string when the creator or its name is missing, so the
        // created-by line always has a value.
        String creator = getString(R.string.unknown);
        if (thing.getCreator() != null && thing.getCreator().getName() != null) {
            creator = thing.getCreator().getName();
        }
        ((TextView) rootView.findViewById(R.id.description_creator)).setText(getString(R.string.thing_created_by, creator));
        TextView description = (TextView) rootView.findViewById(R.id.description_text);
        // The HTML description is preferred; the plain one is used only when it is absent.
        if (thing.getDescriptionAsHtml() != null) {
            description.setText(Html.fromHtml(thing.getDescriptionAsHtml()));
        } else {
            description.setText(thing.getDescription());
        }

        rootView.findViewById(R.id.button_print_files).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LibraryThingPrintFilesActivity.class);
                // Passed on as read from the arguments, so the print files screen gets exactly
                // what this fragment was given.
                intent.putExtra("com.quadanor.ui.EXTRA_LIBRARY_THING", libraryThing);
                startActivity(intent);
            }
        });
        return rootView;
    }
}
