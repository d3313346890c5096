package com.quadanor.ui.widget;

/**
 * A thing row's behaviour: its click action (ThingClickAction, shared with ThingActions) and its
 * mode.
 */
public interface ThingListItem extends ThingActions {

    /**
     * Mode.IGNORE is a separate constant from ThingClickAction.IGNORE, and the two never compare
     * equal.
     */
    enum Mode {
        // The row only shows its item.
        IGNORE
    }
}
