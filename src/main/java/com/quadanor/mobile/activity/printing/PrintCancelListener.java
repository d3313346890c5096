package com.quadanor.mobile.activity.printing;

/**
 * A screen that can cancel the print it shows; the cancel dialog calls it once the user confirms.
 */
public interface PrintCancelListener {
    void cancelPrint();
}
