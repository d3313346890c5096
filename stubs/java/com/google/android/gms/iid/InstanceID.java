/*
 * Stand-in for Play Services' InstanceID (play-services-iid is not on Maven Central). No push service
 * stands behind it: a token is a random id kept per sender and scope in the app's preferences until it
 * is deleted.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        tokens = context.getSharedPreferences("com.google.android.gms.iid.InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * Never throws here; Play services throws IOException when the token request fails.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        String key = authorizedEntity + "|" + scope;
        String token = tokens.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.edit().putString(key, token).apply();
        }
        return token;
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        tokens.edit().remove(authorizedEntity + "|" + scope).apply();
    }
}
