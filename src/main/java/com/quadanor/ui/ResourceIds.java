package com.quadanor.ui;

import com.quadanor.mobile.R;

/**
 * The app's resource ids that the ui classes look up, gathered here so that those classes name no
 * app resources themselves.
 */
public final class ResourceIds {

    /**
     * Only holds constants, so it is never instantiated.
     */
    private ResourceIds() {
    }

    /**
     * Ids are grouped by resource kind, as in R.
     */
    public static final class DrawableIds {
        /**
         * Each field copies the R id under the same name, so a lookup here reads like the R lookup
         * it replaces.
         */
        public static final int bg_thing_small_box = R.drawable.bg_thing_small_box;
    }

    public static final class StringIds {
        public static final int unknown = R.string.unknown;
        public static final int thing_created_by = R.string.thing_created_by;
    }

    /**
     * View ids of the thing row layouts that the holders find their child views by.
     */
    public static final class ViewIds {
        public static final int thingImageView = R.id.thingImageView;
        public static final int designedByTextView = R.id.designedByTextView;
        public static final int nameTextView = R.id.nameTextView;
        public static final int timeTextView = R.id.timeTextView;
    }
}
