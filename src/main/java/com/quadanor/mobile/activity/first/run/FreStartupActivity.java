/*
 * Entry screen of printer setup, which picks its first fragment from SetupSession's current state.
 * That state leads to printer-type selection, hotspot connection, or the connected view, and any
 * other state makes the activity finish at once. Back during a setup in progress asks for
 * confirmation. Confirming restores the phone's Wi-Fi through SetupSession and finishes with
 * RESULT_CANCELED.
 */
package com.quadanor.mobile.activity.first.run;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.WindowManager;

import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;
import com.quadanor.mobile.activity.BaseActivity;
import com.quadanor.mobile.fragment.firstrun.printer.ConnectToHotspotFragment;
import com.quadanor.mobile.fragment.firstrun.printer.ConnectedFragment;
import com.quadanor.mobile.fragment.firstrun.printer.SelectPrinterFragment;

public class FreStartupActivity extends BaseActivity {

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
    // The null check keeps a missing action bar from throwing here.
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    SetupSession setupSession = SetupSession.getInstance();
    // The state is read only once, at creation. A null state would make the enum switch throw a
    // NullPointerException.
    switch (setupSession.getState()) {
      case SELECTING_PRINTER_TYPE:
        showFragment(new SelectPrinterFragment());
        break;
      case CONNECTING_TO_HOTSPOT:
        showFragment(new ConnectToHotspotFragment());
        break;
      case AUTHENTICATED_WITH_PRINTER:
        showFragment(new ConnectedFragment());
        break;
      default:
        // No fragment is shown and no result is set, so the caller gets the default
        // RESULT_CANCELED.
        finish();
        break;
    }
  }

  /**
   * This screen inflates main_base, while the other two setup screens use menu_fre.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main_base, menu);
    return true;
  }

  @Override
  public String getScreenTitle() {
    return FreStartupActivity.class.getSimpleName();
  }

  @Override
  public void onBackPressed() {
    SetupSession setupSession = SetupSession.getInstance();

    // Outside a setup session, back finishes the screen normally without restoring Wi-Fi.
    if (setupSession.isInProgress()) {
      confirmLeaveSetup();
    } else {
      super.onBackPressed();
    }
  }

  private void showFragment(Fragment fragment) {
    // Replace swaps out any fragment already in the container, and onCreate calls this at most
    // once.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.container, fragment)
        .commit();
  }

  private void confirmLeaveSetup() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The message is passed as a resource id, while FreNetworkConfigurationActivity resolves it to
    // a string first.
    builder.setMessage(R.string.restart_wifi_process)
        .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            restoreWifiAndFinish();
          }
        })
        .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        })
        .create()
        .show();
  }

  /**
   * Restores the phone's Wi-Fi, sets result 0 and closes.
   */
  private void restoreWifiAndFinish() {
    // The WifiManager is taken from the application context rather than from the activity itself.
    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    SetupSession setupSession = SetupSession.getInstance();
    setupSession.restoreWifi(wifiManager);

    setResult(RESULT_CANCELED);
    finish();
  }
}
