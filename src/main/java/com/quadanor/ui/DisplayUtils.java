package com.quadanor.ui;

import android.content.Context;

/**
 * Conversions between the screen's units.
 */
public final class DisplayUtils {

    /**
     * Only static helpers; the private constructor keeps the class from being instantiated.
     */
    private DisplayUtils() {
    }

    /** Density-independent pixels to the screen's pixels, rounded. */
    public static int dpToPx(Context context, int dp) {
        // Math.round of a float gives an int, rounded half up. For example, 10 dp at density 2.625
        // is 26.25, which gives 26 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
