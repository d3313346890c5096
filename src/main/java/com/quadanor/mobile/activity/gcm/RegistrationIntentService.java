/*
 * Obtains a GCM registration token and posts it to the Thingiverse notifier endpoint for the
 * signed-in user. The work runs on IntentService's worker thread and is gated by two
 * default-preference flags. A token is fetched when sentTokenToServer is false or tokenRefresh is
 * true. The old token is deleted before a new one is requested, and the HTTP callback records the
 * outcome in both flags so that a failed send is retried the next time the service runs.
 */
package com.quadanor.mobile.activity.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.Ion;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;
import com.quadanor.api.UserManager;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;

public class RegistrationIntentService extends IntentService {

  private static final String TAG = "RegistrationIntentService";

  /**
   * These fields are set at the start of each onHandleIntent, and the asynchronous HTTP callback
   * reads preferences after that method has returned.
   */
  private Context context;
  private UserManager userManager;
  private SharedPreferences preferences;

  public RegistrationIntentService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    context = getApplicationContext();
    userManager = ((QuadaNorMobileApp)getApplication()).getUserManager();
    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    // Both defaults lead to a fetch: with no saved flags, sentTokenToServer reads false and
    // tokenRefresh reads true. Only sent=true with refresh=false skips the work.
    if (preferences.getBoolean("sentTokenToServer",false) == false ||
        preferences.getBoolean("tokenRefresh",true)) {
      try {
        InstanceID instanceID = InstanceID.getInstance(this);
        // Deleting the current token first makes getToken issue a new one instead of returning the
        // cached value.
        instanceID.deleteToken(getString(R.string.gcm_defaultSenderId), "GCM");
        String regID = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                                    "GCM", null);

        sendTokenToServer(regID);
      } catch (Exception e) {
        Log.d(TAG, "Failed to complete token refresh", e);
        // A failure while getting the token marks it as not sent and leaves tokenRefresh
        // unchanged.
        preferences.edit().putBoolean("sentTokenToServer",false).apply();
      }
    } else {
      Log.d(TAG, "Token registered with back end");
    }
  }

  private void sendTokenToServer(final String token) {
    final JsonObject body = new JsonObject();
    // The request body is a JSON object whose "id" field holds the token.
    body.addProperty("id", token);

    Builders.Any.F jsonRequest = Ion.with(context)
        .load("POST", "https://api.thingiverse.com/users/me/notifier")
        .setHeader("Authorization", "Bearer " + userManager.getOAuthToken())
        .setHeader("Content-Type", "application/json")
        .setJsonObjectBody(body);

    jsonRequest.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
      @Override
      public void onCompleted(Exception exception, JsonObject response) {
        onTokenSent(exception, response);
      }

      public void onTokenSent(Exception e, JsonObject response) {
        if (e != null) {
          Log.d(TAG, "Exception: " + e);
          // Setting both flags on failure makes the next run fetch and send a fresh token.
          preferences.edit().putBoolean("sentTokenToServer", false).apply();
          preferences.edit().putBoolean("tokenRefresh",true).apply();
        } else {
          // On success, clearing tokenRefresh together with setting sentTokenToServer makes later
          // runs skip registration until the token is refreshed again.
          preferences.edit().putBoolean("sentTokenToServer", true).apply();
          preferences.edit().putBoolean("tokenRefresh",false).apply();
          Log.d(TAG, "Completed:" + response);
        }
      }
    });
  }
}
