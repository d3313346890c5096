package com.quadanor.api.model;

import android.content.Context;
import android.util.Log;

import com.c.a.b.f;
import com.c.b.l;
import com.google.a.o;

public final class CurlRequests {

    private static final String TAG = CurlRequests.class.getSimpleName();

    private static final String PRINTER_CALL_URL = "https://reflector.service.example/call";

    private static CurlRequests instance = null;

    private CurlRequests() {

    }

    /**
     * Lazy singleton with no locking, so two threads calling this at once can each create an
     * instance.
     */
    public static CurlRequests getInstance() {
        if (instance == null) {
            instance = new CurlRequests();
        }
        return instance;
    }

    /**
     * Sends a fire-and-forget POST naming the printer; the response or error is only logged and
     * never returned to the caller.
     */
    public static void callPrinter(final String printerID, final String accessToken, final Context context) {
        // A null printer ID sends no request and only logs a warning.
        if (null != printerID) {
            Log.d(TAG, "Calling reflector with: " + printerID);
            o jsonObject = new o();
            jsonObject.a("printer_id", printerID);
            l.a(context)
                    .l("POST", PRINTER_CALL_URL)
                    .h("Authorization", "Bearer: " + accessToken)
                    .h("Content-Type", "application/json")
                    .b(jsonObject)
                    .a()
                    .a(new f<o>() {
                        @Override
                        public void onCompleted(Exception e, o body) {
                            // The exception argument is not checked, so a failed call logs a null
                            // body.
                            Log.d(TAG, "Response received for " + printerID + ": " + body);
                        }
                    });
        } else {
            Log.w(TAG, "Error occured: Serial is null");
        }
    }
}
