/*
 * Declares what a printer client offers its callers: the latest notification and camera bitmap,
 * its Context, and commands for filament loading, camera start and stop, cancelling,
 * acknowledging, retrying or skipping steps and starting setup. Every command returns void, so
 * callers get no result back from these calls.
 */
package com.quadanor.api.printing;

import android.content.Context;
import android.graphics.Bitmap;

import com.quadanor.api.printing.model.PrinterNotification;

public interface PrinterClientInterface {
    PrinterNotification getLatestPrinterNotification();
    Bitmap getLatestCameraBitmap();
    void setLatestCameraBitmap(Bitmap bitmap);
    Context getContext();

    /* === Commands === */
    void sendLoadFilamentCommand();
    void sendUnloadFilamentCommand();
    void sendCancelFilament();
    void sendBuildPlateClearedCommand();
    void sendRequestCameraStart();
    void sendRequestCameraStop();
    void sendCancelCommand(int processId);
    void sendAcknowledgeCompleteCommand();
    void sendAcknowledgeErrorCommand(Integer errorId);
    void sendContinueProcessCommand();
    void sendPrintAgainCommand();

    void sendBack();
    void sendRetry();
    void sendSkip();

    void startSetupProcess();

}
