/*
 * Reports a finished print only when the current process exists, is complete, has step "done" and
 * has progress of at least 100.
 */
package com.quadanor.api.printing.model;

public class PrinterStateNotification extends PrinterNotification {

    public boolean isPrintComplete() {
        PrinterResponse.Process currentProcess = getCurrentProcess();
        return currentProcess != null && currentProcess.complete &&
                "done".equals(currentProcess.step) &&
                currentProcess.progress >= 100.0f;
    }

}
