package com.quadanor.ui.widget;

/**
 * What a tap on a thing row does.
 */
public interface ThingActions {

    /**
     * IGNORE is the only value, so no row handles a tap itself.
     */
    enum ThingClickAction {
        // The row does nothing itself; the list's item click handles the tap.
        IGNORE
    }
}
