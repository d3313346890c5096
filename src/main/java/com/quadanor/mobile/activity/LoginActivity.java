package com.quadanor.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.UserManager;
import com.quadanor.api.model.User;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.gcm.RegistrationIntentService;

/**
 * The launcher: a signed-in user goes straight to the library root; anyone else signs in here or
 * signs up.
 */
public class LoginActivity extends BaseActivity {
    private static final int REQUEST_SIGN_UP = 1;
    private EditText usernameText;
    private EditText passwordText;
    private TextView errorText;

    @Override
    public String getScreenTitle() {
        return "Login";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (((QuadaNorMobileApp) getApplication()).getUserManager().isSignedIn()) {
            openLibrary();
            return;
        }
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.sign_in);
        setSupportActionBar(toolbar);
        usernameText = (EditText) findViewById(R.id.edittext_username);
        passwordText = (EditText) findViewById(R.id.edittext_password);
        errorText = (TextView) findViewById(R.id.login_error);
        findViewById(R.id.button_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        findViewById(R.id.button_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this, SignUpActivity.class), REQUEST_SIGN_UP);
            }
        });
    }

    private void signIn() {
        String username = usernameText.getText().toString().trim();
        String password = passwordText.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.login_fields_required));
            return;
        }
        errorText.setVisibility(View.GONE);
        findViewById(R.id.button_sign_in).setEnabled(false);
        final UserManager userManager = ((QuadaNorMobileApp) getApplication()).getUserManager();
        userManager.signIn(username, password, new FutureCallback<User>() {
            @Override
            public void onCompleted(Exception e, User user) {
                findViewById(R.id.button_sign_in).setEnabled(true);
                if (e != null || user == null) {
                    showError(getString(R.string.login_failed));
                    return;
                }
                PrinterManager.getInstance(getApplicationContext(), userManager.getUsername(), userManager.getOAuthToken());
                openLibrary();
            }
        });
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void openLibrary() {
        // A fresh install has no push token at the notifier yet; the service sends one once.
        startService(new Intent(this, RegistrationIntentService.class));
        startActivity(new Intent("com.quadanor.mobile.action.ACTION_FOLDER_LIST").putExtra("EXTRA_FOLDER_ID", (String) null));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN_UP && resultCode == RESULT_OK && data != null) {
            if (((QuadaNorMobileApp) getApplication()).getUserManager().isSignedIn()) {
                openLibrary();
            } else if (data.hasExtra(Intent.EXTRA_TEXT)) {
                usernameText.setText(data.getStringExtra(Intent.EXTRA_TEXT));
                passwordText.requestFocus();
            }
        }
    }
}
