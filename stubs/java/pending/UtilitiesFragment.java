/*
 * Placeholder so that the first-run monitor (PrintingStatusFragment) compiles while Step 8 brings
 * in the real fragment/calibration/UtilitiesFragment. It sits outside its package directory so the
 * pom's exclude of calibration/** does not drop it. Delete this file when Step 8 is merged (javac
 * then reports the class twice).
 */
package com.quadanor.mobile.fragment.calibration;

import android.support.v4.app.Fragment;

public class UtilitiesFragment extends Fragment {
}
