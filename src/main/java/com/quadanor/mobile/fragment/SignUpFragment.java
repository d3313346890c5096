/*
 * Collects a username and email for the first sign-up step, checks them locally, asks the server
 * through the activity's session whether either is taken, and on success stores them on the
 * sign-up user and moves to the password step. onCreate must fetch the user, session and
 * form-field keys from the hosting SignUpActivity before onCreateView binds the widgets. A text
 * watcher swaps a working Next button for a disabled one until both fields hold text. The two
 * error flags record which field shows an error, so typing in or focusing that field can clear it.
 * Local checks return numeric codes that combineErrors and the server reply turn into showError
 * cases 101 to 107.
 */
package com.quadanor.mobile.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.google.gson.JsonObject;
import com.quadanor.api.UserManager;
import com.quadanor.api.model.User;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.SignUpActivity;
import com.quadanor.mobile.activity.UserFormFields;

public class SignUpFragment extends Fragment {
    private static final String TAG = "SignUpFragment";

    private UserManager userApi;
    private UserFormFields signUpKeys;
    private EditText usernameField, emailField;
    private TextInputLayout usernameLayout, emailLayout;
    private ImageView newsletterCheckBox;
    private Button nextButton, disabledButton;
    /**
     * True while the matching TextInputLayout shows an error set by showError; clearErrors resets
     * both at once.
     */
    private boolean usernameError = false, emailError = false;
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user, session and form keys all come from the hosting activity, so the cast to
        // SignUpActivity fails with a ClassCastException under any other host.
        user = ((SignUpActivity) getActivity()).getSignUpUser();
        userApi = ((SignUpActivity) getActivity()).getSession();
        signUpKeys = ((SignUpActivity) getActivity()).getFormFields();
        // The newsletter opt-in starts checked each time the fragment is created, and
        // updateNewsletterIcon in onCreateView draws it that way.
        user.setNewsletter(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup_username, null);
        usernameField = (EditText) view.findViewById(R.id.edittext_username);

        emailField = (EditText) view.findViewById(R.id.edittext_email);
        newsletterCheckBox = (ImageView) view.findViewById(R.id.checkBox);
        nextButton = (Button) view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(clickListener);
        disabledButton = (Button) view.findViewById(R.id.button_disabled);
        // The disabled button is only a placeholder shown while a field is empty; setNextVisible
        // swaps it with the working Next button.
        disabledButton.setEnabled(false);
        usernameField.addTextChangedListener(textWatcher);
        emailField.addTextChangedListener(textWatcher);
        usernameLayout = (TextInputLayout) view.findViewById(R.id.input_layout_username);
        emailLayout = (TextInputLayout) view.findViewById(R.id.input_layout_email);
        usernameField.setOnFocusChangeListener(focusListener);
        emailField.setOnFocusChangeListener(focusListener);
        // Plain text without suggestions, replacing whatever the layout declared for the username
        // field.
        usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // The keyboard's Go action on the email field submits just like tapping Next, and the
        // event is consumed only for that action.
        emailField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submit();
                    handled = true;
                }
                return handled;
            }
        });

        // The checkbox image shares clickListener with Next, and the switch on view id tells them
        // apart.
        view.findViewById(R.id.checkBox).setOnClickListener(clickListener);

        // Start with the placeholder showing, since both fields are empty until the user types.
        setNextVisible(false);
        updateNewsletterIcon();
        ((SignUpActivity) getActivity()).toggleKeyboard();

        return view;
    }

    /**
     * Routes taps by view id; any id other than Next and the checkbox is ignored.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.button_next:
                    submit();
                    break;
                case R.id.checkBox:
                    toggleNewsletter();
                    break;
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // When a field is empty, any shown error is cleared and Next is hidden. With both
            // filled, an edit clears the errors only when the focused field is flagged, and
            // clearErrors then clears both fields.
            if (usernameField.getText().toString().isEmpty() || usernameField.getText().toString().length() <= 0 ||
                    emailField.getText().toString().isEmpty() || usernameField.getText().toString().length() <= 0) {
                if (usernameError || emailError) {
                    clearErrors();
                }
                setNextVisible(false);
            } else {
                if ((usernameError && usernameField.hasFocus()) || (emailError && emailField.hasFocus())) {
                    clearErrors();
                }
                setNextVisible(true);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Focusing a field that carries an error clears the errors of both fields, since
            // clearErrors resets both layouts.
            switch (view.getId()) {
                case R.id.edittext_username:
                    if (hasFocus) {
                        if (usernameError) {
                            clearErrors();
                        }
                    }
                    break;
                case R.id.edittext_email:
                    if (hasFocus) {
                        if (emailError) {
                            clearErrors();
                        }
                    }
                    break;
            }
        }
    };

    private void submit() {
        // Next stays disabled while the input is checked and sent. showError and the
        // request-failure path enable it again, but a successful step leaves it disabled as the
        // fragment is replaced.
        nextButton.setEnabled(false);
        String username = usernameField.getText().toString(),
                email = emailField.getText().toString();

        int errorUsername = validateUsername(username);
        int errorEmail = validateEmail(email);

        // 100 and 200 are the success codes of the two validators. Any other pair goes through
        // combineErrors, which reports a single message.
        if (errorUsername == 100 && errorEmail == 200) {
            register(username, email);
        } else {
            combineErrors(errorUsername, errorEmail);
        }
    }

    /**
     * Checks run in order and the first failing rule wins: "  " gives 101, "ab" gives 102, "a b c"
     * gives 103 because of the spaces, and "ann_lee-2" gives 100. Length is counted on the
     * untrimmed text.
     */
    private int validateUsername(String username) {
        // if username empty
        if (username.trim().isEmpty()) {
            return 101;

            // < 3 characters
        } else if (username.length() < 3) {
            return 102;

            // invalid characters
        } else if (!username.matches("^[-_a-zA-Z0-9]*$")) {
            return 103;

            // valid username
        } else {
            return 100;
        }
    }

    private int validateEmail(String email) {

            if (email.trim().isEmpty()) {
                // EMAIL EMPTY
                return 201;
            } else if (!email.matches("(?i)^[_a-z0-9-]+((\\+)?(\\.)?[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,})$")) {
                // INVALID EMAIL FORMAT
                return 202;

            } else {
                // valid email address
                return 200;
            }
    }

    /**
     * Reduces two validator codes to one showError code, and username problems take priority over
     * email ones. Username 100 with email 202 gives 105, while username 101 with a valid email
     * gives 102, the same message as a too-short name. From submit at least one code is a failure,
     * so error never stays 0.
     */
    public void combineErrors(int eUsername, int eEmail) {
        int error = 0;
        if (eUsername == 101 && eEmail == 201) {
            // both empty
            error = 101;
        } else if (eUsername == 101 || eUsername == 102) {
            // bad username
            error = 102;
        } else if (eUsername == 103) {
            // invalid username characters
            error = 103;
        } else if (eEmail == 201) {
            // email empty
            error = 104;
        } else if (eEmail == 202) {
            // email invalid
            error = 105;
        }
        showError(error);
    }

    private void register(String username, String email) {
        JsonObject values = new JsonObject();
        // Property names come from signUpKeys. Only username and email carry user input; the other
        // three properties are filled with constants at this step.
        values.addProperty(signUpKeys.getUsernameKey(), username);
        values.addProperty(signUpKeys.getEmailKey(), email);
        values.addProperty(signUpKeys.getPasswordKey(), "");
        values.addProperty(signUpKeys.getFirstNameKey(), "");
        values.addProperty(signUpKeys.getLastNameKey(), "");

        userApi.logout();

        // The error key is passed to signUp and then read back from the response headers in
        // handleResponse once the request completes.
        userApi.signUp(values, signUpKeys.getErrorKey(), new FutureCallback<Response<User>>() {
            @Override
            public void onCompleted(Exception e, Response<User> result) {
                handleResponse(e, result);
            }

            public void handleResponse(Exception e, Response<User> result) {
                // A failed request is logged and reported, and Next is enabled again for a retry.
                if (e != null) {
                    Log.e(TAG, "Exception: " + e);
                    nextButton.setEnabled(true);
                    Toast.makeText(getActivity(), R.string.signup_failed, Toast.LENGTH_SHORT).show();
                } else {
                    // A completed request carries any rejection reason in the response header
                    // named by the error key, and handleEmailCheck decides from that text whether
                    // to continue.
                    String errorText = result.getHeaders().getHeaders().get(signUpKeys.getErrorKey());
                    handleEmailCheck(errorText);
                }
            }
        });
    }

    /**
     * Maps the server's header text to 106 for a taken email or 107 for a taken username, checking
     * email first. Text that matches neither leaves -1, and the flow moves on to the password
     * step.
     */
    private void handleEmailCheck(String errorText) {
        int error = -1;

        // email has error because email in use
        if (signUpKeys.matchesEmail(errorText)) {
            error = 106;

            // email has error because username in use
        } else if (signUpKeys.matchesUsername(errorText)) {
            error = 107;
        }

        if (error == -1) {
            goToPassword();
        } else {
            showError(error);
        }
    }

    /**
     * Enables Next again before showing the message, so the user can correct the input and
     * resubmit. Each case sets the flag of the field it marks, which the watcher and focus
     * listener later use to clear it. An unknown code only enables the button.
     */
    private void showError(int error) {
        nextButton.setEnabled(true);
        switch (error) {
            case 101:
                usernameLayout.setError(getString(R.string.invalid_username));
                emailLayout.setError(getString(R.string.invalid_email));
                usernameError = true;
                break;
            case 102:
                usernameLayout.setError(getString(R.string.signup_username_short));
                usernameError = true;
                break;
            case 103:
                usernameLayout.setError(getString(R.string.signup_username_invalid_chars));
                usernameError = true;
                break;
            case 104:
                emailLayout.setError(getString(R.string.signup_email_empty));
                emailError = true;
                break;
            case 105:
                emailLayout.setError(getString(R.string.signup_email_invalid));
                emailError = true;
                break;
            case 106:
                emailLayout.setError(getString(R.string.signup_email_in_use));
                // Besides marking the field, a taken email opens a dialog that offers to go to
                // login instead.
                Dialog emailExistsDialog = buildEmailExistsDialog();
                emailExistsDialog.show();
                emailError = true;
                break;
            case 107:
                usernameLayout.setError(getString(R.string.signup_username_in_use));
                usernameError = true;
                break;
        }
    }

    /**
     * The positive button closes the keyboard, sets RESULT_OK with the trimmed email in EXTRA_TEXT
     * and finishes the activity. The negative button only cancels the dialog and leaves the form
     * as it is.
     */
    private Dialog buildEmailExistsDialog() {
        return new AlertDialog.Builder(getActivity())
            .setMessage(R.string.signup_email_exists)
            .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ((SignUpActivity) getActivity()).closeKeyboard(usernameField);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(Intent.EXTRA_TEXT, emailField.getText().toString().trim());
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().finish();
                }
            })
            .setNegativeButton(R.string.profile_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            })
            .create();
    }

    /**
     * Removes both error messages and collapses the error space with setErrorEnabled(false). Both
     * flags reset together, so clearing one field's error also clears the other's.
     */
    private void clearErrors() {
        usernameLayout.setError(null);
        emailLayout.setError(null);
        usernameLayout.setErrorEnabled(false);
        emailLayout.setErrorEnabled(false);
        usernameError = false;
        emailError = false;
    }

    /**
     * Stores the untrimmed field text on the user from the hosting activity, then replaces the
     * container with the password step. The back stack entry lets Back return to this form.
     */
    private void goToPassword() {
        user.setName(usernameField.getText().toString());
        user.setEmail(emailField.getText().toString());


        getFragmentManager().beginTransaction().replace(R.id.container, new SignUpPasswordFragment()).addToBackStack(null).commit();
    }

    /**
     * Draws the checkbox from the user's current newsletter flag; toggleNewsletter flips the flag
     * and redraws with the same two icons.
     */
    private void updateNewsletterIcon() {
        if (user.getNewsletter()) {
            newsletterCheckBox.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkbox_checked));
        } else {
            newsletterCheckBox.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkbox_unchecked));
        }
    }

    public void toggleNewsletter() {
        if (user.getNewsletter()) {
            user.setNewsletter(false);
            newsletterCheckBox.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkbox_unchecked));
        } else {
            user.setNewsletter(true);
            newsletterCheckBox.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkbox_checked));
        }
    }

    /**
     * Exactly one of the two buttons is visible at a time, and GONE also takes the hidden one out
     * of the layout.
     */
    private void setNextVisible(boolean visible) {
        if (visible) {
            nextButton.setVisibility(View.VISIBLE);
            disabledButton.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.GONE);
            disabledButton.setVisibility(View.VISIBLE);
        }
    }
}
