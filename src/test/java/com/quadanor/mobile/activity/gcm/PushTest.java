/*
 * Robolectric tests for push notifications: registering the device token with the cloud after
 * sign-in, and handling a pushed "print done" message. preparePushes signs in, makes QN-5001 the
 * default authorized printer and sets the notifications switch. pushed builds the message intent
 * that push hands to a new GcmNotificationListenerService. Results are read from the CloudStandIn
 * and from the notifications posted to the shadow NotificationManager.
 */
package com.quadanor.mobile.activity.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.EditText;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.host.Host;
import com.quadanor.mobile.PrinterRegistry;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.FeedbackActivity;
import com.quadanor.mobile.activity.LoginActivity;
import com.quadanor.mobile.activity.printing.PrintCompleteActivity;
import com.quadanor.standin.CloudStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private QuadaNorMobileApp app;
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        app = (QuadaNorMobileApp) RuntimeEnvironment.getApplication();
        cloud = Host.startCloud(app);
    }

    @Test
    public void afterSignInTheTokenReachesTheNotifier() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edittext_username)).setText("maker");
        ((EditText) login.findViewById(R.id.edittext_password)).setText("printit");
        login.findViewById(R.id.button_sign_in).performClick();
        // A finishing login screen marks a successful sign-in, after which the registration
        // service must have been started.
        assertTrue(Host.waitFor(login::isFinishing, 10000));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service, so the test builds RegistrationIntentService
        // and calls onHandleIntent itself.
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class, started).create().get();
        service.onHandleIntent(started);
        // The token is asked for with the same sender id and the "GCM" scope, so it should equal
        // what the service sent. The cloud receives it in the background, so the check is polled.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        assertTrue(Host.waitFor(() -> token.equals(cloud.notifierTokens.get("maker")), 10000));
    }

    /** Signed in, with the printer QN-5001 authorized, and the notifications switch of the settings screen set. */
    private void preparePushes(boolean notificationsOn) throws Exception {
        assertTrue(Host.signIn(app));
        Host.restartPrinters(app, "maker", app.getUserManager().getOAuthToken());
        Printer printer = new Gson().fromJson(
                "{\"iserial\":\"QN-5001\",\"machine_name\":\"Workshop Replicator\",\"machine_type\":\"platypus\",\"pid\":\"5\",\"api_version\":\"1.8.0\"}",
                Printer.class);
        app.getPrinterList().setDefaultPrinter(printer);
        // Saving the printer as authorized lets a push that names QN-5001 in printer_uuid be tied
        // to a known printer.
        PrinterRegistry.saveAuthorizedPrinter(printer);
        FeedbackActivity settings = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The settings fragment lives in container_settings. The key it looks up is the switch
        // that decides whether a push leads to a notification.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container_settings);
        ((SwitchPreference) fragment.findPreference("push_notification_state")).setChecked(notificationsOn);
    }

    /**
     * Every push names QN-5001 and the configured sender. The print id and the code vary per test.
     */
    private Intent pushed(String printId, String code) {
        return new Intent(app, GcmNotificationListenerService.class)
                .putExtra("from", app.getString(R.string.gcm_defaultSenderId))
                .putExtra("id", printId).putExtra("msg", "Your print is done").putExtra("code", code)
                .putExtra("printer_uuid", "QN-5001");
    }

    private GcmNotificationListenerService push(String printId, String code) {
        Intent push = pushed(printId, code);
        GcmNotificationListenerService service = Robolectric.buildService(GcmNotificationListenerService.class, push).create().get();
        // Start id 1. The second test reuses this service with start id 2, so the two pushes can
        // be told apart through stopSelf.
        service.onStartCommand(push, 0, 1);
        return service;
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void finishedPrintPushPostsANotificationThatOpensThePrintCompleteScreen() throws Exception {
        preparePushes(true);
        push("9001", "0");
        // The notification appears only after the print is looked up, hence the long wait.
        assertTrue(Host.waitFor(() -> !posted().isEmpty(), 45000));
        Notification notification = posted().get(0);
        List<Intent> intents = shadowOf(notification.contentIntent).getSavedIntents() == null ? null
                : java.util.Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents());
        // The last saved intent is taken, which is the one on top when a PendingIntent holds a
        // stack of activities.
        Intent open = intents.get(intents.size() - 1);
        assertEquals(PrintCompleteActivity.class.getName(), open.getComponent().getClassName());
        // Neither the file name nor the print time of 5400 is among the pushed extras, so both
        // come from looking up print 9001.
        assertEquals("Desk Organizer.quadanor", open.getStringExtra("EXTRA_FILENAME"));
        assertEquals(5400, open.getIntExtra("EXTRA_PRINT_TIME", 0));
        PrintCompleteActivity complete = Robolectric.buildActivity(PrintCompleteActivity.class, open).setup().get();
        // The screen's texts must include the print's name in capitals. The texts themselves serve
        // as the failure message.
        assertTrue(Host.texts(complete.getWindow().getDecorView()).toString(),
                Host.texts(complete.getWindow().getDecorView()).toString().contains("DESK ORGANIZER"));
    }

    @Test
    public void aPushWhosePrintCannotBeLookedUpPostsNothing() throws Exception {
        preparePushes(true);
        GcmNotificationListenerService service = push("9001", "0");
        assertTrue(Host.waitFor(() -> posted().size() == 1, 45000));
        // The next push reaches the same service with the network gone: not the last print again.
        cloud.stop();
        service.onStartCommand(pushed("9002", "0"), 0, 2);
        // A stopSelf id of 2 marks the second push as handled. The short wait afterwards gives any
        // late notification time to appear before the count is checked.
        assertTrue(Host.waitFor(() -> shadowOf(service).getStopSelfId() == 2, 45000));
        Host.waitFor(() -> false, 1000);
        // The failed lookup must post nothing instead of repeating the notification for print
        // 9001.
        assertEquals(1, posted().size());
    }

    @Test
    public void withNotificationsTurnedOffNothingIsPosted() throws Exception {
        preparePushes(false);
        push("9001", "0");
        Host.waitFor(() -> false, 1000);
        assertTrue(posted().isEmpty());
        // With the switch off, the print is not even looked up: no request path containing
        // "/prints/" reaches the cloud.
        assertTrue(cloud.log.stream().noneMatch(line -> line.contains("/prints/")));
    }
}
