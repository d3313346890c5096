/*
 * Fills in the sign-up user held by SignUpActivity with the trimmed names, builds a JSON body
 * keyed by the activity's form field names, and posts it through the activity's session. The
 * create button stays disabled during the request. The callback then either shows an error and
 * re-enables the form, or stores the returned user, submits the newsletter form if it was ticked
 * without waiting for it, and finishes the activity with the email as its result.
 */
package com.quadanor.mobile.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.quadanor.api.UserManager;
import com.quadanor.api.model.User;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.SignUpActivity;
import com.quadanor.mobile.activity.UserFormFields;

/**
 * The last sign-up step: the user's names, then the whole form creates the account and signs the
 * new user in. A ticked newsletter box is sent to the marketing form.
 */
public class SignUpDemographicFragment extends Fragment {
    private static final String TAG = "SignUpDemographic";
    private EditText firstNameField, lastNameField;
    private TextView errorText;
    private Button createButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup_demographic, container, false);
        firstNameField = (EditText) view.findViewById(R.id.edittext_first_name);
        lastNameField = (EditText) view.findViewById(R.id.edittext_last_name);
        errorText = (TextView) view.findViewById(R.id.signup_error);
        createButton = (Button) view.findViewById(R.id.button_next);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAccount();
            }
        });
        return view;
    }

    /**
     * Needs a host that is a SignUpActivity, which holds the user the earlier steps filled in and
     * the field keys the server expects.
     */
    private void createAccount() {
        final SignUpActivity activity = (SignUpActivity) getActivity();
        final User user = activity.getSignUpUser();
        user.setFirstName(firstNameField.getText().toString().trim());
        user.setLastName(lastNameField.getText().toString().trim());
        final UserFormFields keys = activity.getFormFields();
        JsonObject values = new JsonObject();
        values.addProperty(keys.getUsernameKey(), user.getName());
        values.addProperty(keys.getEmailKey(), user.getEmail());
        values.addProperty(keys.getPasswordKey(), user.getPassword());
        values.addProperty(keys.getFirstNameKey(), user.getFirstName());
        values.addProperty(keys.getLastNameKey(), user.getLastName());
        // Stays disabled until the callback runs, so a second tap cannot send a second sign-up
        // while the first is in flight.
        createButton.setEnabled(false);
        errorText.setVisibility(View.GONE);
        final UserManager session = activity.getSession();
        session.signUp(values, keys.getErrorKey(), new FutureCallback<Response<User>>() {
            @Override
            public void onCompleted(Exception e, Response<User> result) {
                // The callback can arrive after the fragment has left its activity; then there are
                // no views or resources to update, so nothing happens.
                if (getActivity() == null) {
                    return;
                }
                createButton.setEnabled(true);
                // Any exception, a missing response or a missing user counts as failure.
                if (e != null || result == null || result.getResult() == null) {
                    // The server's own message, if any, comes in a response header named by the
                    // same error key sent with the request; without it the generic signup_failed
                    // text is shown.
                    String error = result != null && result.getHeaders() != null ? result.getHeaders().getHeaders().get(keys.getErrorKey()) : null;
                    errorText.setText(error != null ? error : getString(R.string.signup_failed));
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }
                session.setUser(result.getResult());
                // The newsletter call's outcome is only logged; the activity finishes right away
                // and does not depend on it.
                if (user.getNewsletter()) {
                    ((QuadaNorMobileApp) activity.getApplication()).getThingiverseClient().submitMarketingForm(user.getEmail(),
                            user.getFirstName(), user.getLastName(), new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String success) {
                                    Log.d(TAG, "newsletter sign-up: " + success);
                                }
                            });
                }
                // The caller receives the new account's email in EXTRA_TEXT together with
                // RESULT_OK.
                Intent data = new Intent();
                data.putExtra(Intent.EXTRA_TEXT, user.getEmail());
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
    }
}
