/*
 * Sends a JSON POST holding one printer ID to a fixed call endpoint, with a bearer token as
 * authorization. The response is only logged. The static callPrinter does all the work, so the
 * lazily created instance holds no state that it uses.
 */
package com.quadanor.api.model;

import android.content.Context;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.google.gson.JsonObject;

public final class CurlRequests {

    private static final String TAG = CurlRequests.class.getSimpleName();

    private static final String PRINTER_CALL_URL = "https://reflector.service.example/call";

    private static CurlRequests instance = null;

    private CurlRequests() {

    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static CurlRequests getInstance() {
        if (instance == null) {
            instance = new CurlRequests();
        }
        return instance;
    }

    public static void callPrinter(final String printerID, final String accessToken, final Context context) {
        // A null ID skips the request and only logs a warning. The token is not checked, and
        // string concatenation would put a null token into the header as the text "null".
        if (null != printerID) {
            Log.d(TAG, "Calling reflector with: " + printerID);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("printer_id", printerID);
            // Ion runs the request asynchronously, so this method returns before the callback
            // fires and the caller never sees the outcome.
            Ion.with(context)
                    .load("POST", PRINTER_CALL_URL)
                    .setHeader("Authorization", "Bearer: " + accessToken)
                    .setHeader("Content-Type", "application/json")
                    .setJsonObjectBody(jsonObject)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject body) {
                            Log.d(TAG, "Response received for " + printerID + ": " + body);
                        }
                    });
        } else {
            Log.w(TAG, "Error occured: Serial is null");
        }
    }
}
