package com.quadanor.ui.widget;

import android.view.View;

/**
 * A list row's holder: it rides on its row as the view's tag, so a recycled row gives it back.
 */
public class BaseViewHolder {

    /**
     * The constructor does not set this. It stays 0 until someone assigns it.
     */
    public int position;

    /**
     * Replaces any earlier tag on the view, so a row's tag must not be used for anything else.
     */
    public BaseViewHolder(View view) {
        view.setTag(this);
    }

    /**
     * IGNORE leaves the row to the list's own item click: setting any click listener on the row,
     * even null, would make it clickable and swallow that click.
     */
    public void bindClickAction(View view, ThingActions.ThingClickAction action) {
    }
}
