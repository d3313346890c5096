/*
 * Hosts the Wi-Fi connection step of printer setup on a titled screen that stays awake, showing a
 * WifiConnectFragment in the container. Back navigation checks the shared SetupSession singleton.
 * While setup is in progress it asks for confirmation, and confirming restores the phone's Wi-Fi
 * through that session and finishes with RESULT_FIRST_USER rather than RESULT_CANCELED.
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
import android.view.WindowManager;

import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;
import com.quadanor.mobile.activity.BaseActivity;
import com.quadanor.mobile.fragment.firstrun.printer.WifiConnectFragment;

public class FreNetworkConfigurationActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout has to be set first, because findViewById below can only find the toolbar once
    // the layout is inflated.
    setContentView(R.layout.activity_finish_config);

    //prevent screen dimming
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(getResources().getString(R.string.printer_setup));
    // After this call, getSupportActionBar returns an action bar backed by this toolbar.
    setSupportActionBar(toolbar);

    // Unlike FreStartupActivity, this does not check the action bar for null before calling
    // setDisplayHomeAsUpEnabled(true).
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    // Replace swaps out whatever the container holds, so a recreated activity ends up with a fresh
    // WifiConnectFragment.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.container, new WifiConnectFragment())
        .commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_fre, menu);
    return true;
  }

  @Override
  public void onBackPressed() {
    SetupSession setupSession = SetupSession.getInstance();

    // Outside a setup session the default back behaviour finishes the screen without touching
    // Wi-Fi, and the result stays at the platform default of RESULT_CANCELED.
    if (setupSession.isInProgress()) {
      confirmLeaveSetup();
    } else {
      super.onBackPressed();
    }
  }

  private void confirmLeaveSetup() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Cancelling only closes the dialog, and the setup screen stays open.
    builder.setMessage(getResources().getString(R.string.restart_wifi_process))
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
   * Restores the Wi-Fi state saved by SetupSession, sets result 1 and closes the screen.
   */
  private void restoreWifiAndFinish() {
    // The WifiManager is taken from the application context rather than from the activity itself.
    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    SetupSession setupSession = SetupSession.getInstance();
    setupSession.restoreWifi(wifiManager);

    // FreStartupActivity leaves with RESULT_CANCELED in the same situation, so a caller can tell
    // which setup screen was abandoned.
    setResult(RESULT_FIRST_USER);
    finish();
  }

  @Override
  public String getScreenTitle() {
    // The screen title is the class's simple name, "FreNetworkConfigurationActivity".
    return FreNetworkConfigurationActivity.class.getSimpleName();
  }
}
