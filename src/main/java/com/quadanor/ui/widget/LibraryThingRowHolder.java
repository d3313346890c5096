package com.quadanor.ui.widget;

import android.view.View;

import com.quadanor.api.model.LibraryThing;
import com.quadanor.api.model.Thing;

/**
 * The holder of a library row: a LibraryThing's data is in the Thing it wraps, so that is shown.
 */
public class LibraryThingRowHolder extends ThingViewHolder {

    public LibraryThingRowHolder(View convertView) {
        super(convertView);
    }

    @Override
    public void updateFromThing(View convertView, Thing thing, ThingActions.ThingClickAction action) {
        // Any other Thing passes through unchanged. A null thing fails instanceof and reaches the
        // super call as null.
        if (thing instanceof LibraryThing) {
            thing = ((LibraryThing) thing).getThing();
        }
        super.updateFromThing(convertView, thing, action);
    }
}
