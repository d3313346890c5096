/*
 * Tests LoginActivity against the cloud Host.startCloud provides. It covers the launcher entry, a
 * sign-in whose session a new UserManager still reads, refused input, and two ways of being signed
 * out. Sign-out is checked by assertLandedOnLogin. It expects both the in-memory and the stored
 * session to be empty, and LoginActivity to have been started on a cleared task.
 */
package com.quadanor.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quadanor.api.LogoutReceiver;
import com.quadanor.api.ResponseCallback;
import com.quadanor.api.UserManager;
import com.quadanor.api.model.User;
import com.quadanor.host.Host;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private QuadaNorMobileApp app;

    @Before
    public void setUp() throws Exception {
        app = (QuadaNorMobileApp) RuntimeEnvironment.getApplication();
        Host.startCloud(app);
    }

    private LoginActivity signIn(String username, String password) {
        // Fills the form and taps sign in; the result arrives asynchronously, so callers wait for
        // it.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_username)).setText(username);
        ((EditText) activity.findViewById(R.id.edittext_password)).setText(password);
        activity.findViewById(R.id.button_sign_in).performClick();
        return activity;
    }

    @Test
    public void theStartShowsTheSignInForm() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher intent of the package must resolve to LoginActivity.
        assertEquals(LoginActivity.class.getName(), app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edittext_username).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edittext_password).getVisibility());
    }

    @Test
    public void seededUserSignsInAndOpensTheLibraryWithTheSessionKept() {
        LoginActivity activity = signIn("maker", "printit");
        assertTrue(Host.waitFor(activity::isFinishing, 10000));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.quadanor.mobile.action.ACTION_FOLDER_LIST", next.getAction());
        assertTrue(next.hasExtra("EXTRA_FOLDER_ID"));
        // A new UserManager reads the stored session, as after an app restart.
        UserManager restarted = new UserManager(app);
        assertTrue(restarted.isSignedIn());
        assertEquals("maker", restarted.getUsername());
        assertNotNull(restarted.getOAuthToken());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a session kept, LoginActivity finishes at once instead of showing the form.
        assertTrue(again.isFinishing());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() {
        // An empty password is refused with login_fields_required, checked right after the tap
        // without waiting.
        LoginActivity activity = signIn("maker", "");
        TextView error = (TextView) activity.findViewById(R.id.login_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.login_fields_required), error.getText().toString());

        activity.findViewById(R.id.button_sign_in).performClick();
        ((EditText) activity.findViewById(R.id.edittext_password)).setText("wrong");
        activity.findViewById(R.id.button_sign_in).performClick();
        assertTrue(Host.waitFor(() -> error.getText().toString().equals(app.getString(R.string.login_failed)), 10000));
        assertFalse(activity.isFinishing());
        assertFalse(app.getUserManager().isSignedIn());
    }

    @Test
    public void signOutBroadcastLandsOnLoginWithTheSessionCleared() {
        signIn("maker", "printit");
        assertTrue(Host.waitFor(() -> app.getUserManager().isSignedIn(), 10000));
        Intent signOut = new Intent(app, LogoutReceiver.class).setAction("com.quadanor.action.SIGNOUT");
        // onReceive is called directly rather than through a sent broadcast.
        new LogoutReceiver().onReceive(app, signOut);
        assertLandedOnLogin();
    }

    @Test
    public void unauthorizedAnswerSignsOut() {
        // A user set locally without a cloud sign-in; the test expects the request below to be
        // refused.
        User stale = new User();
        stale.setName("maker");
        app.getUserManager().setUser(stale);
        Ion.with(app).load("https://api.thingiverse.com/users/me").as(User.class).withResponse()
                .setCallback(new ResponseCallback<User>(app) {
                    @Override
                    public void onResponse(Exception e, User user, HeadersResponse response) {
                    }
                });
        assertTrue(Host.waitFor(() -> !app.getUserManager().isSignedIn(), 10000));
        assertLandedOnLogin();
    }

    private void assertLandedOnLogin() {
        Host.waitFor(() -> false, 200);
        assertFalse(app.getUserManager().isSignedIn());
        // A new UserManager shows the token is gone from storage, not just from memory.
        assertNull(new UserManager(app).getOAuthToken());
        Intent started = shadowOf(app).getNextStartedActivity();
        // Skips any other activities started along the way until LoginActivity; started ends as
        // null if none was.
        while (started != null && !LoginActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(started);
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
