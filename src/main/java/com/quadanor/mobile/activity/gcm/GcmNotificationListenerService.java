/*
 * Turns incoming push messages into system notifications about prints. A message is dropped if it
 * is empty or if the user's push_notification_state preference is off. Otherwise its extras are
 * copied into instance fields, and the print record for the message id is fetched over HTTP with
 * the user's OAuth token and parsed into PrintHistory. That record is used to build an intent for
 * PrintCompleteActivity when code is "0", and for PrinterStatusActivity for any other code. The
 * fields carry state between these steps and persist across messages, so a key missing from a
 * later message keeps its earlier value.
 */
package com.quadanor.mobile.activity.gcm;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.Ion;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.quadanor.api.model.Ok;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.BaseActivity;
import com.quadanor.mobile.activity.printing.PrintCompleteActivity;
import com.quadanor.mobile.activity.printing.PrinterStatusActivity;

import java.util.Random;

public class GcmNotificationListenerService extends GcmListenerService {

  public static final String TAG = "GcmNotificationListenerService";

  /**
   * This class becomes the parent stack of the notification's task, and it is always set to the
   * same class as printActivityClass.
   */
  private Class notificationActivityClass;
  private Class printActivityClass;
  private NotificationManager notificationManager;
  PrintHistory printHistory;
  Intent intent;
  private JsonObject printHistoryJson;

  /**
   * These fields are not cleared between messages, and storeExtras overwrites them only for keys
   * present in the bundle.
   */
  String id = null;
  String msg = null;
  String code = null;
  String model = null;
  String printerUuid = null;

  /**
   * extras from Bundle
   * @param data this is from GCM push
   */
  @Override
  public void onMessageReceived(String from, Bundle data) {

    if(data.isEmpty())return;
    if(isNotificationsEnabled() == false)return;

    // Five sleeps of 5000 ms hold this thread for about 25 seconds before the message is
    // processed; an interruption is only logged and the loop goes on.
    for (int i=0; i<5; i++) {
      Log.i(TAG, "Working... " + (i+1)
          + "/5 @ " + SystemClock.elapsedRealtime());
      try {
        Thread.sleep(5000);
      } catch (InterruptedException e) {
        Log.e(TAG, "Exception: "+ e);
      }
    }
    Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

    Log.d(TAG, "Bundle Received: " + data);

    // store relevant extras from the notification `data`
    storeExtras(data);

    // The callback runs on both success and failure; a failure shows no notification, since
    // printHistoryJson and the intent may be left from a previous message.
    fetchPrintHistory(new FutureCallback<Ok>() {
      @Override
      public void onCompleted(Exception exception, Ok ok) {
        // The outer callback is the only place that shows notifications, so a failed fetch ends
        // processing of this message here.
        if (exception != null)
          return;
        Log.d(TAG, "Get Print History completed successfully: "
            + printHistoryJson);

        // Gson maps the JSON fields "name" and "printing_time" into PrintHistory, and a missing
        // printing_time leaves it at 0.
        printHistory = new Gson().fromJson(printHistoryJson, PrintHistory.class);

        // build the intent and show the notification
        buildIntent();
        showNotification(msg);
      }
    });
  }

  private void storeExtras(Bundle data) {
    if (data.getString("id") != null)
      id = data.getString("id");
    if (data.getString("msg") != null)
      msg = data.getString("msg");
    // A missing code defaults to "0", so buildIntent treats the message as a finished print.
    if (data.getString("code") != null)
      code = data.getString("code");
    else
      code = "0";
    if (data.getString("model") != null)
      model = data.getString("model");
    if (data.getString("printer_uuid") != null)
      printerUuid = data.getString("printer_uuid");
    if ( data.getString("printer_uuid") != null )
      printerUuid = data.getString("printer_uuid");
  }

  private void buildIntent() {
    if(printHistory == null)
      return;

    // Because storeExtras always sets code, it is never null here. For example, "0" opens
    // PrintCompleteActivity with uuid, file name and printing time, while "3" opens
    // PrinterStatusActivity with only the uuid.
    if ( code.equals("0") ) {
      printActivityClass = PrintCompleteActivity.class;
      notificationActivityClass = PrintCompleteActivity.class;
      intent = new Intent(this, printActivityClass);
      intent.putExtra("EXTRA_PRINTER_UUID", printerUuid);
      intent.putExtra("EXTRA_FILENAME", printHistory.getName());
      intent.putExtra("EXTRA_PRINT_TIME", printHistory.getPrintingTime());
    } else {
      printActivityClass = PrinterStatusActivity.class;
      notificationActivityClass = PrinterStatusActivity.class;
      intent = new Intent(this, printActivityClass);
      intent.putExtra("EXTRA_PRINTER_UUID", printerUuid);
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void showNotification(String message) {
    notificationManager =
        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_about_quadanor)
        .setContentTitle(this.getResources().getString(R.string.app_name))
        .setContentText(message)
        .setAutoCancel(true);

    try {

      // The random request code gives each PendingIntent its own identity, so FLAG_UPDATE_CURRENT
      // does not overwrite the extras of an earlier notification's intent unless two draws
      // collide.
      Random random = new Random();
      int messageId = random.nextInt();

      TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
      // TaskStackBuilder adds the parent activities declared for this class in the manifest, so
      // navigating back from the opened screen goes up through the app.
      taskStackBuilder.addParentStack(notificationActivityClass);
      taskStackBuilder.addNextIntent(intent);
      PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(
          messageId,
          PendingIntent.FLAG_UPDATE_CURRENT
      );
      notificationBuilder.setContentIntent(pendingIntent);

      // check shared prefs for GCM state, check if valid printer
      PrinterManager printerManager = PrinterManager.getInstance();
      // The preference is checked again because it can change during the wait and the fetch. The
      // notification is posted only when at least one printer is known and the message's printer
      // uuid is authorized.
      if (isNotificationsEnabled() &&
          printerManager != null &&
          printerManager.getPrinters() != null &&
          printerManager.getPrinters().size() != 0 &&
          printerManager.isSerialAuthorized(printerUuid)) {
        // A second random value is used as the notification id, so each message is posted as a
        // separate notification instead of replacing the last one.
        notificationManager.notify(random.nextInt(), notificationBuilder.build());
      }
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  private void fetchPrintHistory(final FutureCallback<Ok> callback) {

    // The print id from the last message goes into the URL path, and the user's OAuth token is
    // sent as a bearer token.
    Builders.Any.B jsonRequest = Ion.with(getApplicationContext())
        .load("https://api.thingiverse.com/prints/" + id)
        .addHeader("Authorization", "Bearer " +
            ((QuadaNorMobileApp)getApplication()).getUserManager().getOAuthToken());

    jsonRequest.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
      @Override
      public void onCompleted(Exception exception, JsonObject result) {
        handleResponse(exception, result);
      }

      public void handleResponse(Exception e, JsonObject result) {
        if (e != null) {
          Log.w(TAG, "Exception: " + e);
          callback.onCompleted(e, new Ok(false));
        } else {
          // The result is stored in the field before the callback runs, so the outer callback can
          // read printHistoryJson.
          printHistoryJson = result;
          callback.onCompleted(null, new Ok(true));
        }
      }
    });
  }


  private boolean isNotificationsEnabled() {
    // The setting defaults to false, so notifications are off until the preference is set.
    return BaseActivity.getUserPrefs(getApplicationContext())
        .getBoolean("push_notification_state", false);
  }

  /**
   * The Gson target for a print record; only "name" and "printing_time" are mapped.
   */
  private class PrintHistory implements Parcelable {

    @SerializedName("name")
    public String name;
    @SerializedName("printing_time")
    public int printingTime;

    @Override
    public String toString() {

      final StringBuilder sb = new StringBuilder();
      // toString reports only the name.
      sb.append("printName: ").append(name);
      return sb.toString();

    }

    public String getName() {
      return name;
    }

    public int getPrintingTime() {
      return printingTime;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(name);
    }
  }
}
