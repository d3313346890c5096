/*
 * Drives the on-printer part of setup. On creation it marks the printer-setup phase in
 * SetupSession, tells the active printer client to start its setup process, and then shows
 * PrintingStatusFragment. The skip menu item and the back key are both forwarded to the printer
 * client as commands instead of moving between screens locally. Back reads the client's latest
 * printer notification to choose between confirming a setup cancel, confirming a test-print
 * cancel, or sending a plain back command. Cancelling setup restores Wi-Fi, removes the default
 * printer if there is one, and finishes with RESULT_CANCELED.
 */
package com.quadanor.mobile.activity.first.run;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.quadanor.api.ThingiverseClient;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterNotification;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;
import com.quadanor.mobile.activity.BaseActivity;
import com.quadanor.mobile.fragment.firstrun.printer.PrintingStatusFragment;

public class FrePrepPrinterActivity extends BaseActivity {

  /**
   * TAG is also returned as the screen title by getScreenTitle.
   */
  public static final String TAG = "FrePrepPrinterActivity";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bot_configuration);

    //prevent screen dimming
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(getResources().getString(R.string.printer_setup));
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    // The session is marked as being in printer setup before the printer client is told to start.
    SetupSession.getInstance().beginPrinterSetup();

    //start setup process before displaying PrintingStatusFragment
    PrinterManager.getInstance().getActivePrinterClient().startSetupProcess();

    getSupportFragmentManager().beginTransaction()
        .replace(R.id.container, new PrintingStatusFragment())
        .commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_fre, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The action_skip item comes from menu_fre. It is consumed here by sending a skip command to
    // the printer, and every other item goes to BaseActivity.
    if (id == R.id.action_skip) {
      PrinterManager.getInstance().getActivePrinterClient().sendSkip();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    final PrinterManager pm = PrinterManager.getInstance();
    // The active client and its latest notification are both dereferenced without checks, so both
    // must exist whenever back is pressed.
    PrinterNotification printerNotification = pm.getActivePrinterClient().getLatestPrinterNotification();
    Printer.ProcessStep processStep = printerNotification.getProcessStep();
    Printer.ProcessSetupStep processSetupStep = printerNotification.getProcessSetupStep();

    // The setup-step checks come before the printing-status check. For example, a notification
    // with processStep kConnectedHotspot and status kPrinting opens the cancel-setup dialog, not
    // the test-print one.
    if (processStep == Printer.ProcessStep.kConnectedHotspot ||
        processSetupStep == Printer.ProcessSetupStep.kSetupStepLoadingPrintToolIntro ||
        processSetupStep == Printer.ProcessSetupStep.kSetupStepLoadingPrintTool ||
        processSetupStep == Printer.ProcessSetupStep.kSetupStepLoadingPrintToolComplete ||
        processSetupStep == Printer.ProcessSetupStep.kSetupStepZCalibrationIntro) {
      confirmCancelSetup();
    } else if (printerNotification.getPrinterStatus() == Printer.PrinterStatus.kPrinting) {
      confirmCancelTestPrint();
    } else {
      // super.onBackPressed is never called here; in this class only cancelSetup finishes the
      // activity, so a plain back just asks the printer to step back.
      sendBack();
    }
  }

  private void confirmCancelSetup() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.cancel_setup_process)
        .setPositiveButton(R.string.cancel_setup, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // The positive button, labelled as cancelling setup, tears the session down; the
            // negative button resumes by closing the dialog.
            cancelSetup();
          }
        })
        .setNegativeButton(R.string.resume_setup, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        })
        .create()
        .show();
  }

  /**
   * Shows the cancel-test-print dialog; confirming sends back to the printer.
   */
  private void confirmCancelTestPrint() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.cancel_test_print)
        .setPositiveButton(R.string.cancel_print, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            sendBack();
          }
        })
        .setNegativeButton(R.string.resume_print, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        })
        .create()
        .show();
  }

  private void cancelSetup() {

    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService
        (Context.WIFI_SERVICE);
    SetupSession setupSession = SetupSession.getInstance();
    // Wi-Fi is restored before the printer is removed and before the activity finishes.
    setupSession.restoreWifi(wifiManager);

    // The default printer is removed only when one exists, using the app's ThingiverseClient.
    if (PrinterManager.getInstance().getDefaultPrinter() != null) {
      ThingiverseClient thingiverseClient = ((QuadaNorMobileApp) getApplication()).getThingiverseClient();
      PrinterManager.getInstance().removePrinter(PrinterManager.getInstance().getDefaultPrinter(), thingiverseClient);
    }

    // This is the only exit path in this class, and it always reports RESULT_CANCELED.
    setResult(RESULT_CANCELED);
    finish();
  }

  private void sendBack() {
    // Both the plain back case and a confirmed test-print cancel reach the printer through this
    // single back command.
    PrinterManager.getInstance().getActivePrinterClient().sendBack();
  }

  @Override
  public String getScreenTitle() {
    return TAG;
  }
}
