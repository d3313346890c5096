package com.quadanor.api;

import android.content.Context;
import android.content.Intent;

import com.c.b.i;
import com.c.b.z;
import com.quadanor.api.errors.InvalidSessionException;
import com.quadanor.api.errors.NoResultsException;

public abstract class ResponseCallback<T> implements com.c.a.b.f  {

    private static final String TAG = "a";
    private Context context;

    @Override
    public void onCompleted(Exception e, Object result) {
        // Cast to z, so a result of any other type throws ClassCastException here.
        handleResponse(e, (z<T>) result);
    }

    public ResponseCallback(Context context) {
        super();
        this.context = context;
    }

    /**
     * ponse is null when e is set and in the 401 and search-404 cases.
     */
    public abstract void onResult(Exception e, T t, i ponse);

    public void handleResponse(Exception e, z<T> result) {
        if (e != null) {
            onResult(e, null, null);
        } else if (result != null && result.e().b() == 401) {
            // unauthorized: sign the user out and report an invalid session
            Intent i = new Intent(context, LogoutReceiver.class);
            i.setAction("com.quadanor.action.SIGNOUT");
            context.sendBroadcast(i);
            onResult(new InvalidSessionException(), null, null);
        } else if((result != null && result.e().b() == 404) && (result.b().d().toString().contains("/search"))) {
            onResult(new NoResultsException(), null, null);
        } else {
            T model = null;
            Exception deletionError = null;
            i ponse = null;
            try {
                if (result != null) {
                    deletionError = result.d();
                    model = result.c();
                    ponse = result.e();
                } else {
                    if(e != null){
                        String error = "ApiFutureCallback response is null, Exception: " + e.getMessage();
                    }
                }
            } catch (Exception buildException) {

            }
            onResult(deletionError, model, ponse);
        }
    }

}
