/*
 * Second sign-up step: asks for a password twice, checks it locally, stores it on the hosting
 * activity's sign-up user and replaces itself with the demographic step. It works like the
 * username step. A text watcher shows the working Next button only while both fields hold text,
 * and two error flags record which fields show an error, so focus or editing can clear them.
 * submit turns the input into a code from 201 to 205 that showError renders, or into -1 to
 * continue, and no request is sent from here.
 */
package com.quadanor.mobile.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quadanor.api.model.User;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.SignUpActivity;

public class SignUpPasswordFragment extends Fragment {
    private static final String TAG = "SignUpPasswordFragment";

    private User user;
    private EditText passwordField, retypePasswordField;
    private TextInputLayout passwordLayout, retypePasswordLayout;
    private Button nextButton, disabledButton;
    /**
     * Set by showError and reset together by clearErrors. A flag can be set for a field whose
     * layout shows no message, as with codes 204 and 205.
     */
    private boolean passwordError = false, retypePasswordError = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup_password, null);
        passwordField = (EditText) view.findViewById(R.id.edittext_password);
        retypePasswordField = (EditText) view.findViewById(R.id.edittext_retype_password);
        nextButton = (Button) view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(nextClickListener);
        disabledButton = (Button) view.findViewById(R.id.button_disabled);
        disabledButton.setEnabled(false);
        // The user is fetched here rather than in onCreate, and savePassword writes to it later.
        user = ((SignUpActivity) getActivity()).getSignUpUser();
        passwordField.addTextChangedListener(textWatcher);
        retypePasswordField.addTextChangedListener(textWatcher);
        passwordLayout = (TextInputLayout) view.findViewById(R.id.input_layout_password);
        retypePasswordLayout = (TextInputLayout) view.findViewById(R.id.input_layout_retype_password);
        passwordField.setOnFocusChangeListener(focusListener);
        retypePasswordField.setOnFocusChangeListener(focusListener);

        // Go on the retype field submits like Next, and other actions are returned unhandled for
        // default processing.
        retypePasswordField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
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

        ((SignUpActivity) getActivity()).toggleKeyboard();
        setNextVisible(false);

        return view;
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the Next button uses this listener, so the id check just guards against other
            // views.
            if (v.getId() == R.id.button_next)
                submit();
        }
    };

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Focusing a flagged field clears both fields' errors through clearErrors.
            switch (view.getId()) {
                case R.id.edittext_password:
                    if (hasFocus) {
                        if (passwordError) {
                            clearErrors();
                        }
                    }
                    break;
                case R.id.edittext_retype_password:
                    if (hasFocus) {
                        if (retypePasswordError) {
                            clearErrors();
                        }
                    }
                    break;
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty fields hide Next and drop all errors. With both filled, errors are cleared
            // when both fields are flagged, as after 204 or 205, or when the focused field is
            // flagged. So any edit after a mismatch removes the message.
            if (passwordField.getText().toString().isEmpty() || passwordField.getText().toString().length() <= 0 ||
                    retypePasswordField.getText().toString().isEmpty() || retypePasswordField.getText().toString().length() <= 0) {
                if (passwordError || retypePasswordError) {
                    clearErrors();
                }
                setNextVisible(false);
            } else {
                if ((passwordError && retypePasswordError) || (passwordError && passwordField.hasFocus()) || (retypePasswordError && retypePasswordField.hasFocus())) {
                    clearErrors();
                }
                setNextVisible(true);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    private void submit() {
        String password = passwordField.getText().toString(),
                retypePassword = retypePasswordField.getText().toString();
        // -1 means no rule failed, and the password is saved.
        int error = -1;

        // 201: both empty, 202: password empty, 203: retyped password empty,
        // 204: passwords differ, 205: password too short
        if (password.trim().isEmpty() && retypePassword.trim().isEmpty()) {
            error = 201;
        } else if (password.trim().isEmpty()) {
            error = 202;
        } else if (retypePassword.trim().isEmpty()) {
            error = 203;
        } else if (!password.equals(retypePassword)) {
            error = 204;
        } else if (password.length() < 8) {
            error = 205;
        }

        if (error != -1) {
            showError(error);
        } else {
            savePassword(password);
        }
    }

    /**
     * Codes 201 to 203 and 205 all show the 8-character hint on the fields they concern, while 204
     * puts the mismatch message on the retype field only but flags both.
     */
    private void showError(int error) {
        switch (error) {
            case 201:
                passwordLayout.setError(getString(R.string.signup_pass_8_chars));
                retypePasswordLayout.setError(getString(R.string.signup_pass_8_chars));
                passwordError = true;
                retypePasswordError = true;
                break;
            case 202:
                passwordLayout.setError(getString(R.string.signup_pass_8_chars));
                passwordError = true;
                break;
            case 203:
                retypePasswordLayout.setError(getString(R.string.signup_pass_8_chars));
                retypePasswordError = true;
                break;
            case 204:
                retypePasswordLayout.setError(getString(R.string.signup_password_mismatch));
                passwordError = true;
                retypePasswordError = true;
                break;
            case 205:
                passwordLayout.setError(getString(R.string.signup_pass_8_chars));
                passwordError = true;
                retypePasswordError = true;
                break;
        }
    }

    /**
     * Clears both messages, collapses the error space and resets both flags at once.
     */
    private void clearErrors() {
        passwordLayout.setError(null);
        retypePasswordLayout.setError(null);
        passwordLayout.setErrorEnabled(false);
        retypePasswordLayout.setErrorEnabled(false);
        passwordError = false;
        retypePasswordError = false;
    }

    /**
     * Stores the untrimmed password on the user and moves on to the demographic step, keeping this
     * one on the back stack.
     */
    private void savePassword(String password) {
        user.setPassword(password);

        getFragmentManager().beginTransaction().replace(R.id.container, new SignUpDemographicFragment()).addToBackStack(null).commit();
    }

    /**
     * Shows exactly one of Next or its disabled placeholder.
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
