package com.quadanor.api;

import android.content.Context;

/**
 * The signed-in user's name and OAuth token, read from the session UserManager stores. The client
 * id and secret identify the app; reading the stored credentials does not need them.
 */
public class ApiCredentials {

    private final UserManager session;

    public ApiCredentials(Context context, String clientId, String clientSecret) {
        // Each instance reads the stored user once, here; a later sign-in through another
        // UserManager is not seen by it.
        this.session = new UserManager(context);
    }

    public String getUsername() {
        return session.getUsername();
    }

    public String getAccessToken() {
        return session.getOAuthToken();
    }
}
