/*
 * Turns an Ion FutureCallback into one onResponse hook for subclasses to implement. handleResponse
 * checks the cases in this order: a transport exception, then a 401, which broadcasts a sign-out
 * and reports InvalidSessionException. Next comes a 404 on a URI containing /search, reported as
 * NoResultsException. Otherwise it passes on the response's own exception, result and headers.
 */
package com.quadanor.api;

import android.content.Context;
import android.content.Intent;

import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Response;
import com.quadanor.api.errors.InvalidSessionException;
import com.quadanor.api.errors.NoResultsException;

public abstract class ResponseCallback<T> implements com.koushikdutta.async.future.FutureCallback  {

    private static final String TAG = ResponseCallback.class.getSimpleName();
    /**
     * Used to build and send the sign-out broadcast to LogoutReceiver.
     */
    private Context context;

    @Override
    public void onCompleted(Exception e, Object result) {
        // Cast to Response, so a result of any other type throws ClassCastException here.
        handleResponse(e, (Response<T>) result);
    }

    public ResponseCallback(Context context) {
        super();
        this.context = context;
    }

    /**
     * response is null when e is set and in the 401 and search-404 cases.
     */
    public abstract void onResponse(Exception e, T result, HeadersResponse response);

    public void handleResponse(Exception e, Response<T> result) {
        if (e != null) {
            onResponse(e, null, null);
        } else if (result != null && result.getHeaders().code() == 401) {
            // unauthorized: sign the user out and report an invalid session
            Intent i = new Intent(context, LogoutReceiver.class);
            i.setAction("com.quadanor.action.SIGNOUT");
            context.sendBroadcast(i);
            onResponse(new InvalidSessionException(), null, null);
        } else if((result != null && result.getHeaders().code() == 404) && (result.getRequest().getUri().toString().contains("/search"))) {
            onResponse(new NoResultsException(), null, null);
        } else {
            T model = null;
            Exception resultError = null;
            HeadersResponse response = null;
            // An exception while reading is swallowed, which keeps the values already read and
            // leaves the rest null; a null result gives onResponse(null, null, null).
            try {
                if (result != null) {
                    resultError = result.getException();
                    model = result.getResult();
                    response = result.getHeaders();
                }
            } catch (Exception ignored) {

            }
            onResponse(resultError, model, response);
        }
    }

}
