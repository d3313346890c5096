package com.quadanor.mobile.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quadanor.api.UserManager;
import com.quadanor.api.model.User;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.R;
import com.quadanor.mobile.fragment.SignUpFragment;

/**
 * Hosts the sign-up steps, which build one shared User.
 */
public class SignUpActivity extends BaseActivity {
    private final User user = new User();
    private final UserFormFields formFields = new UserFormFields();

    @Override
    public String getScreenTitle() {
        return "SignUp";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_fragment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.sign_up);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.container, new SignUpFragment()).commit();
        }
    }

    /**
     * The user being signed up.
     */
    public User getSignUpUser() {
        return user;
    }

    public UserManager getSession() {
        return ((QuadaNorMobileApp) getApplication()).getUserManager();
    }

    /**
     * The form's keys.
     */
    public UserFormFields getFormFields() {
        return formFields;
    }

    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
