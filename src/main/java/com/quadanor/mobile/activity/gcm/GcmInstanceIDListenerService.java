/*
 * On an instance ID token refresh it sets the default preference "tokenRefresh" to true and starts
 * RegistrationIntentService, which then fetches and sends a new token.
 */
package com.quadanor.mobile.activity.gcm;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmInstanceIDListenerService extends InstanceIDListenerService {

  @Override
  public void onTokenRefresh() {

    PreferenceManager.getDefaultSharedPreferences(this)
        .edit()
        .putBoolean("tokenRefresh",true)
        .apply();

    Intent intent = new Intent(this, RegistrationIntentService.class);
    startService(intent);
  }
}
