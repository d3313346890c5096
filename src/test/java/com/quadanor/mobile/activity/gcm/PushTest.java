package com.quadanor.mobile.activity.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.iid.InstanceID;
import com.quadanor.host.Host;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.LoginActivity;
import com.quadanor.standin.CloudStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertTrue(Host.waitFor(login::isFinishing, 10000));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class, started).create().get();
        service.onHandleIntent(started);
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        assertTrue(Host.waitFor(() -> token.equals(cloud.notifierTokens.get("maker")), 10000));
    }
}
