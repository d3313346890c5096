package com.quadanor.mobile.activity.printing;

import com.quadanor.mobile.activity.BaseActivity;

/**
 * The default printer's status screen. Only its name is needed so far (the library's button opens
 * it); the screen itself comes with the step that watches prints.
 */
public class PrinterStatusActivity extends BaseActivity {

    @Override
    public String getScreenTitle() {
        return "PrinterStatus";
    }
}
