package com.quadanor.ui.widget;

import android.view.View;

/**
 * The holder of a large thing row (thing_row_large).
 */
public class LargeThingRowHolder extends ThingViewHolder {

    /**
     * Adds nothing to ThingViewHolder. It only passes the row on so the holder tags itself onto
     * it.
     */
    public LargeThingRowHolder(View convertView) {
        super(convertView);
    }
}
