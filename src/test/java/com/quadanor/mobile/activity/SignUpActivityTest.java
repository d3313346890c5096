/*
 * Robolectric tests that drive the three-step sign-up screen as the login screen opens it, against
 * the CloudStandIn that Host.startCloud starts for each test. setUp builds the login screen,
 * presses its sign-up button and builds whatever activity the resulting intent resolves to. The
 * helpers fill fields and press next, and returnToLogin hands the sign-up screen's result back to
 * the login screen. Every step that needs the cloud is polled with Host.waitFor, and its boolean
 * is asserted, so a step that never arrives fails the test instead of hanging.
 */
package com.quadanor.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.quadanor.host.Host;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.standin.CloudStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
    private QuadaNorMobileApp app;
    private CloudStandIn cloud;
    private LoginActivity login;
    private SignUpActivity signUp;

    @Before
    public void setUp() throws Exception {
        app = (QuadaNorMobileApp) RuntimeEnvironment.getApplication();
        // Kept so the tests can stop it or read what reached it, such as cloud.marketing.
        cloud = Host.startCloud(app);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.button_sign_up).performClick();
        // The intent is the one the login screen really started for a result. Resolving it through
        // the package manager makes setUp fail if that intent does not lead to SignUpActivity,
        // because the cast below would throw.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        signUp = (SignUpActivity) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) signUp.findViewById(id)).setText(text);
    }

    /**
     * Fills the first step's two fields and presses next. Whether the screen moves on depends on
     * the cloud's answer, so callers wait for the result themselves.
     */
    private void firstStep(String username, String email) {
        type(R.id.edittext_username, username);
        type(R.id.edittext_email, email);
        signUp.findViewById(R.id.button_next).performClick();
    }

    private void returnToLogin() {
        // Delivers the sign-up screen's result code and data to the login screen as if it had just
        // closed. The tests check the login screen's state only after calling this.
        shadowOf(login).receiveResult(new Intent(login, SignUpActivity.class), shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
    }

    @Test
    public void newUserSignsUpInThreeStepsAndLandsInTheLibrarySignedIn() {
        firstStep("newmaker", "new@example.com");
        // The retype field exists only once the second step is shown, so its appearance shows that
        // the user name and email passed the first step.
        assertTrue(Host.waitFor(() -> signUp.findViewById(R.id.edittext_retype_password) != null, 10000));
        type(R.id.edittext_password, "longenough");
        type(R.id.edittext_retype_password, "longenough");
        signUp.findViewById(R.id.button_next).performClick();
        assertTrue(Host.waitFor(() -> signUp.findViewById(R.id.edittext_first_name) != null, 5000));
        type(R.id.edittext_first_name, "Nina");
        type(R.id.edittext_last_name, "New");
        signUp.findViewById(R.id.button_next).performClick();
        // After the third step the screen finishes by itself and must leave RESULT_OK.
        assertTrue(Host.waitFor(signUp::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());

        returnToLogin();
        assertTrue(app.getUserManager().isSignedIn());
        assertEquals("newmaker", app.getUserManager().getUsername());
        // The login screen then starts the folder-list action.
        assertEquals("com.quadanor.mobile.action.ACTION_FOLDER_LIST", shadowOf(login).getNextStartedActivity().getAction());
        // The email reaches cloud.marketing in the background, so it is polled for rather than
        // read at once.
        assertTrue(Host.waitFor(() -> !cloud.marketing.isEmpty(), 5000));
        assertEquals("new@example.com", cloud.marketing.get(0).get("Email"));
    }

    @Test
    public void aCheckThatFailsSaysSoAndACapitalisedEmailGoesOnWhenTriedAgain() throws Exception {
        // With the cloud stopped, the first-step check cannot complete. The screen must report
        // signup_failed and leave next enabled for another try.
        cloud.stop();
        firstStep("newmaker", "New@Example.com");
        assertTrue(Host.waitFor(() -> app.getString(R.string.signup_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(signUp.findViewById(R.id.button_next).isEnabled());

        // A new cloud is started. The cloud field still refers to the stopped one, which this test
        // does not read again. The email keeps its capitals, and pressing next again must reach
        // the password step.
        Host.startCloud(app);
        signUp.findViewById(R.id.button_next).performClick();
        assertTrue(Host.waitFor(() -> signUp.findViewById(R.id.edittext_retype_password) != null, 10000));
    }

    @Test
    public void takenUserNameIsRefusedOnTheFirstStep() {
        // "maker" is a user name the cloud already holds, so the first step stops with an error on
        // the user name field.
        firstStep("maker", "other@example.com");
        TextInputLayout layout = (TextInputLayout) signUp.findViewById(R.id.input_layout_username);
        assertTrue(Host.waitFor(() -> layout.getError() != null, 10000));
        assertEquals(app.getString(R.string.signup_username_in_use), layout.getError().toString());
        // No password field means the screen never left the first step.
        assertTrue(signUp.findViewById(R.id.edittext_password) == null);
    }

    @Test
    public void passwordsThatDifferOrAreTooShortAreRefused() {
        firstStep("newmaker", "new@example.com");
        assertTrue(Host.waitFor(() -> signUp.findViewById(R.id.edittext_retype_password) != null, 10000));
        TextInputLayout retype = (TextInputLayout) signUp.findViewById(R.id.input_layout_retype_password);
        TextInputLayout password = (TextInputLayout) signUp.findViewById(R.id.input_layout_password);
        type(R.id.edittext_password, "longenough");
        type(R.id.edittext_retype_password, "different1");
        // "different1" does not match "longenough", so the error goes on the retype field.
        signUp.findViewById(R.id.button_next).performClick();
        assertEquals(app.getString(R.string.signup_password_mismatch), retype.getError().toString());

        // The two "short" entries match but have five characters each, so this time the length
        // error goes on the password field.
        type(R.id.edittext_password, "short");
        type(R.id.edittext_retype_password, "short");
        signUp.findViewById(R.id.button_next).performClick();
        assertEquals(app.getString(R.string.signup_pass_8_chars), password.getError().toString());
        // The condition is never true, so this call only lets time pass before the check that the
        // screen did not move on to the names step.
        Host.waitFor(() -> false, 200);
        assertTrue(signUp.findViewById(R.id.edittext_first_name) == null);
    }

    @Test
    public void emailInUseReturnsToSignInWithTheEmailFilled() {
        // This email is already registered, so a dialog appears instead of the password step.
        firstStep("newmaker", "maker@example.com");
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(signUp::isFinishing, 5000));

        returnToLogin();
        // No one is signed in, and the login screen's user name field now holds the email typed
        // into the sign-up screen.
        assertFalse(app.getUserManager().isSignedIn());
        assertEquals("maker@example.com", ((EditText) login.findViewById(R.id.edittext_username)).getText().toString());
    }
}
