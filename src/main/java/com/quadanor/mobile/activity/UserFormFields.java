package com.quadanor.mobile.activity;

/**
 * The sign-up form's JSON keys, the response header that carries the service's error text, and
 * the recognition of its "already in use" messages.
 */
public class UserFormFields {

    public String getUsernameKey() {
        return "username";
    }

    public String getEmailKey() {
        return "email";
    }

    public String getPasswordKey() {
        return "password";
    }

    public String getFirstNameKey() {
        return "first_name";
    }

    public String getLastNameKey() {
        return "last_name";
    }

    public String getErrorKey() {
        return "X-Validation-Error";
    }

    public boolean matchesEmail(String errorText) {
        return errorText != null && errorText.toLowerCase().contains("email");
    }

    public boolean matchesUsername(String errorText) {
        return errorText != null && errorText.toLowerCase().contains("username");
    }
}
