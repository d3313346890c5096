package com.quadanor.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.quadanor.api.errors.InvalidSessionException;
import com.quadanor.api.model.Collection;
import com.quadanor.api.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The session: the signed-in User with its OAuth token and the user's collections. The User is
 * kept in SharedPreferences, so the session survives a restart until logout.
 */
public class UserManager {

    private static final String TAG = UserManager.class.getSimpleName();
    private static final String PREFS_NAME = "com.quadanor.api.UserManager";
    private static final String KEY_USER = "user";
    private static final String USERS_URL = "https://api.thingiverse.com/users/";
    private static final String SIGN_IN_URL = "https://accounts.printvendor.example/login";

    // Only the @Expose fields of User are stored and read: the token and the profile, never the
    // password or the avatar Bitmap.
    private static final Gson userGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private final Context context;
    private final SharedPreferences preferences;
    private User user;
    private final List<Collection> collections = new ArrayList<Collection>();

    public UserManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key means signed out. An unreadable value also leaves user null, but it stays
        // stored until the next setUser or logout.
        String stored = preferences.getString(KEY_USER, null);
        if (stored != null) {
            try {
                user = userGson.fromJson(stored, User.class);
            } catch (JsonParseException e) {
                Log.w(TAG, "Stored user unreadable, signed out: " + e);
            }
        }
    }

    /**
     * Signs the user in: the User must carry its OAuth token. It is kept in memory and stored.
     */
    public void setUser(User user) {
        this.user = user;
        // Memory is set first, then the stored copy. apply writes in the background, so a read
        // right after sees the in-memory value.
        preferences.edit().putString(KEY_USER, userGson.toJson(user)).apply();
    }

    /**
     * The signed-in user, or null.
     */
    public User getUser() {
        return user;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public String getUsername() {
        return user != null ? user.getName() : null;
    }

    /**
     * Same value as getUsername.
     */
    public String getUserName() {
        return getUsername();
    }

    public String getOAuthToken() {
        return user != null ? user.getOAuthToken() : null;
    }

    /**
     * Same value as getOAuthToken.
     */
    public String getAccessToken() {
        return getOAuthToken();
    }

    /**
     * Collections live in memory only: they are not stored, so a restart or logout drops them.
     */
    public void addCollection(Collection collection) {
        collections.add(collection);
    }

    /**
     * Clears the user, its token and collections, in memory and in the stored copy.
     */
    public void logout() {
        user = null;
        collections.clear();
        preferences.edit().remove(KEY_USER).apply();
    }

    /**
     * Signs in with a user name (or email) and password: the service answers with the User and its
     * token, which is kept as the session. The callback gets the User, or the error.
     */
    public void signIn(String username, String password, final FutureCallback<User> callback) {
        JsonObject form = new JsonObject();
        form.addProperty("username", username);
        form.addProperty("password", password);
        // The credentials go in a JSON body, not in the URL.
        Ion.with(context)
                .load("POST", SIGN_IN_URL)
                .setJsonObjectBody(form)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> response) {
                        // Stays null on any failure, so the callback never gets a User together
                        // with an error.
                        User signedIn = null;
                        // Success needs all three: no transport error, HTTP 200 and a body. The
                        // session is stored before the callback runs.
                        if (e == null && response.getHeaders().code() == 200 && response.getResult() != null) {
                            signedIn = userGson.fromJson(response.getResult(), User.class);
                            setUser(signedIn);
                        } else if (e == null) {
                            // A non-200 reply or an empty body without an exception still reports
                            // an error, so the callback never sees both arguments null.
                            e = new InvalidSessionException();
                        }
                        callback.onCompleted(e, signedIn);
                    }
                });
    }

    /**
     * POSTs the form values to the users endpoint, without authorization, and passes the parsed
     * User with the response headers. When the response carries the errorKey header it is a
     * validation error, and the User is null. The callback is called on success and on error.
     */
    public void signUp(JsonObject values, final String errorKey, final FutureCallback<Response<User>> callback) {
        Ion.with(context)
                .load("POST", USERS_URL)
                .setJsonObjectBody(values)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> response) {
                        // With no Response at all, only the exception is passed on, without
                        // headers.
                        if (response == null) {
                            Log.w(TAG, "signUp: " + e);
                            callback.onCompleted(e, null);
                            return;
                        }
                        Exception error = response.getException();
                        User result = null;
                        // The validation header is checked before the body, so an error reply is
                        // never parsed as a User.
                        String errorText = response.getHeaders() != null ? response.getHeaders().getHeaders().get(errorKey) : null;
                        if (errorText != null) {
                            Log.d(TAG, "signUp " + errorKey + ": " + errorText);
                        } else if (response.getResult() != null) {
                            try {
                                result = userGson.fromJson(response.getResult(), User.class);
                            } catch (JsonParseException parseException) {
                                // A parse failure is reported only inside the Response; the
                                // callback's first argument stays the transport exception.
                                error = parseException;
                            }
                        }
                        callback.onCompleted(e, new Response<User>(response.getRequest(), response.getServedFrom(),
                                response.getHeaders(), error, result));
                    }
                });
    }
}
