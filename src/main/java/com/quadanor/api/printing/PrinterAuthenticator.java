/*
 * Pairs the app with a printer over HTTPS at the printer's IP address, then fetches access tokens
 * from it. startAuthorizationProcess asks the printer's auth endpoint for an answer code. It then
 * polls every second until the printer answers with something other than pending, and on accepted
 * it stores the returned code on the Printer. getCameraToken, getRPCToken and getPutToken send
 * that stored code to get a token for one context each. Printer requests use a named Ion instance
 * whose SSL context and trust managers are reset before each request. A per-install client secret
 * from SharedPreferences goes with every request. callPrinterWithSerialNumber instead sends a POST
 * through the default Ion instance to a remote call endpoint.
 */
package com.quadanor.api.printing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.google.gson.JsonObject;
import com.quadanor.api.printing.model.Printer;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class PrinterAuthenticator {
    private static final String TAG = PrinterAuthenticator.class.getSimpleName();
    protected static final String CLIENT_ID = "YOUR_CLIENT_ID";
    protected static final String CLIENT_SECRET_KEY = "CLIENT_SECRET_KEY";
    /**
     * The preferences file is named after this class and holds only the client secret.
     */
    protected static final String PREFS_NAME = PrinterAuthenticator.class.getCanonicalName();
    protected static final String AUTH_PATH = "auth";
    /**
     * Naming the Ion instance keeps its SSL settings apart from the default Ion.with(context)
     * instance used by callPrinterWithSerialNumber.
     */
    public static final String ION_INSTANCE_NAME =  "com.quadanor.mobile.PrinterAuthenticator";

    private static final String REFLECTOR_CALL = "/call";

    protected Context context;
    protected String clientSecret;
    protected Printer printer;

    protected String thingiverseAccessToken;
    protected String username;


    private PrinterAuthenticatorListener listener;
    /**
     * Set by cancel and reset to false only when fcgiAuthorization starts, so one cancel stops the
     * current polling loop until the next start.
     */
    private boolean canceled;

    public PrinterAuthenticator(Context context, Printer printer, String username, String thingiverseAccessToken) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The first construction stores a fresh random UUID, and later ones read it back. Every
        // authenticator on the device therefore sends the same secret, and the printer sees the
        // same client across restarts.
        this.clientSecret = prefs.getString(CLIENT_SECRET_KEY, UUID.randomUUID().toString());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CLIENT_SECRET_KEY, this.clientSecret);
        editor.apply();


        this.printer = printer;
        this.username = username;
        this.thingiverseAccessToken = thingiverseAccessToken;
        // The SSL setup runs here and again before each printer request, so the named instance
        // keeps these settings even if something else changes them in between.
        disableSSLCertificateChecking();
    }

    private void disableSSLCertificateChecking() {
        Log.i(TAG, "disableSSLCerticationChecking()");
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
            private static final String TAG = "CustomTrustManager";
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
                Log.i(TAG, "checkClientTrusted()");
            }
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
                Log.i(TAG, "checkServerTrusted()");
            }
        }
        };
        // Install the all-trusting trust manager
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, null);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // The same context and trust managers are set on the named instance's SSL socket
        // middleware, and its Conscrypt middleware is turned off.
        Ion ion = Ion
                .getInstance(context, ION_INSTANCE_NAME);
        ion.getHttpClient().getSSLSocketMiddleware().setSSLContext(sc);
        ion.getHttpClient().getSSLSocketMiddleware().setTrustManagers(trustAllCerts);
        ion.getConscryptMiddleware().enable(false);
        ion.getHttpClient().getSSLSocketMiddleware().setSSLContext(sc);
    }


    /**
     * Each call restarts pairing from the answer-code step and clears an earlier cancel.
     */
    public void startAuthorizationProcess() {
        fcgiAuthorization();
    }

    private void fcgiAuthorization() {
        Log.i(TAG, "start FCGI Authorization Process");
        // Force disable SSL checking
        disableSSLCertificateChecking();
        String path = "https://" + printer.getIpAddress() + "/" + AUTH_PATH;
        Log.d(TAG, "auth to " + path);
        canceled = false;
        Ion ion = Ion
                .getInstance(context, ION_INSTANCE_NAME);
        Log.v(TAG, "Ion ssl middleware ssl context: " + ion.getHttpClient().getSSLSocketMiddleware().getSSLContext());
        // The first step, response_type=code, sends the client id, the secret, the username and
        // the access token given to the constructor.
        ion.build(context)
                .load(path)
                .addQuery("response_type", "code")
                .addQuery("client_id", CLIENT_ID)
                .addQuery("client_secret", clientSecret)
                .addQuery("username", username)
                .addQuery("thingiverse_token", thingiverseAccessToken)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Log.w(TAG, "startAuthorizationProcess- onCompleted " + e + ", " + result);
                        if (e != null) {
                            if (listener != null) {
                                listener.onAuthenticationFailed(e);
                            }
                        } else if (result != null && result.has("answer_code")) {
                            if (listener != null) {
                                listener.onAuthenticationStarted();
                            }
                            Log.i(TAG, "get answer_code: " + result.get("answer_code"));
                            Log.i(TAG, "get answer_code.getAsString: " + result.get("answer_code").getAsString());
                            if (!canceled) {
                                startPollingStatus((result.get("answer_code").getAsString()));
                            }
                        } else if (listener != null) {
                            listener.onAuthenticationFailed(new Exception("Unexpected result " + result));
                        }
                    }
                });
    }

    public void cancel() {
        canceled = true;
    }

    private void startPollingStatus(String answerCode) {
        getAnswerStatusAndBirdwingCode(answerCode);
    }

    /**
     * Each pass sends response_type=answer with the answer code. A pending reply re-runs this
     * method after 1000 ms. Polling stops on cancel, on a transport error, on accepted or on any
     * other answer.
     */
    private void getAnswerStatusAndBirdwingCode(final String answerCode) {
        if (canceled) {
            return;
        }

        String path = "https://" + printer.getIpAddress() + "/" + AUTH_PATH;
        Log.w(TAG, "getAnswerStatus with " + answerCode);
        disableSSLCertificateChecking();
        Ion ion = Ion
                .getInstance(context, ION_INSTANCE_NAME);
        Log.v(TAG, "Ion ssl middleware: " + ion.getHttpClient().getSSLSocketMiddleware());
        ion.build(context)
                .load(path)
                .addQuery("response_type", "answer")
                .addQuery("client_id", CLIENT_ID)
                .addQuery("client_secret", clientSecret)
                .addQuery("answer_code", answerCode)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Log.w(TAG, "getAnswerStatusAndBirdwingCode - onCompleted " + e + ", " + result);
                        if (e != null) {
                            if (listener != null) {
                                listener.onAuthenticationFailed(e);
                            }
                        } else {
                            if (result.has("answer")) {
                                String answer_status = result.get("answer").getAsString();
                                if (answer_status.equals("pending")) {
                                    if (!canceled) {
                                        // new Handler() binds to the Looper of the thread running
                                        // this callback, and the retry is posted there.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() { getAnswerStatusAndBirdwingCode(answerCode); }
                                        }, 1000);
                                    }
                                } else if (answer_status.equals("accepted")) {
                                    // The code is kept on the Printer so that
                                    // getTokenByTokenContext can send it as auth_code. Storing it
                                    // and reporting success both happen only when a listener is
                                    // set.
                                    if (listener != null) {
                                        printer.setBirdwingCode(result.get("code").getAsString());
                                        listener.onAuthenticationSucceeded(result.get("code").getAsString());
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onAuthenticationFailed(new Exception("Auth Failed: " + answer_status));
                                    }
                                }
                            } else if (listener != null) {
                                listener.onAuthenticationFailed(new Exception("Other: " + result));
                            }
                        }
                    }
                });
    }

    /**
     * This needs a successful pairing first, because it sends printer.getBirdwingCode() as
     * auth_code. Results go only to the given callback: the access_token string, the transport
     * error, or an exception when the reply has no access_token.
     */
    private void getTokenByTokenContext(final String tokenContext, final FutureCallback<String> callback) {
        String path = "https://" + printer.getIpAddress() + "/" + AUTH_PATH;
        disableSSLCertificateChecking();
        Ion ion = Ion
                .getInstance(context, ION_INSTANCE_NAME);
        ion.build(context)
                .load(path)
                .addQuery("response_type", "token")
                .addQuery("client_id", CLIENT_ID)
                .addQuery("client_secret", clientSecret)
                .addQuery("auth_code", printer.getBirdwingCode())
                .addQuery("context", tokenContext)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Log.w(TAG, "getTokenByTokenContext - onCompleted " + e + ", " + result);
                        if (e != null) {
                            callback.onCompleted(e, null);
                        } else {
                            if (result.has("access_token")) {
                                String token = result.get("access_token").getAsString();
                                callback.onCompleted(null, token);
                            } else {
                                callback.onCompleted( new Exception("No token: " + result), null);
                            }
                        }
                    }
                });
    }

    /**
     * Asks for a token in the camera context.
     */
    public void getCameraToken(final FutureCallback<String> callback) {
        getTokenByTokenContext("camera", callback);
    }

    public void getRPCToken(final FutureCallback<String> callback) {
        Log.d(TAG, "Get RPC token");
        // Asks for a token in the jsonrpc context.
        getTokenByTokenContext("jsonrpc", callback);
    }

    public void getPutToken(final FutureCallback<String> callback) {
        // Asks for a token in the put context.
        getTokenByTokenContext("put", callback);
    }

    /**
     * Sends a POST with body {"printer_id": serialNumber} and the constructor's access token as a
     * Bearer header. It passes the error or JSON reply straight to the callback. A null serial
     * fails at once through the callback and also shows a Toast, so that branch needs a thread
     * that can show one.
     */
    public void callPrinterWithSerialNumber(final String serialNumber, final FutureCallback<JsonObject> callback) {
        if (serialNumber != null) {
            String path = "https://reflector.printcloud.example" + REFLECTOR_CALL;
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("printer_id", serialNumber);
            Ion
                    .with(context)
                    .load("POST", path)
                    .setHeader("Authorization", "Bearer: " + thingiverseAccessToken)
                    .setHeader("Content-Type", "application/json")
                    .setJsonObjectBody(jsonObject)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject jsonObject) {
                            callback.onCompleted(e, jsonObject);
                        }
                    });
        } else {
            callback.onCompleted(new Exception("Printer Serial # is not valid"), null);
            Toast.makeText(context, "Printer Serial # is not valid", Toast.LENGTH_SHORT).show();
        }
    }

    public PrinterAuthenticatorListener getListener() {
        return listener;
    }

    public void setListener(PrinterAuthenticatorListener listener) {
        this.listener = listener;
    }


    /**
     * Started follows a received answer code, Succeeded carries the code once the printer accepts,
     * and Failed covers transport errors, refusals and unexpected replies.
     */
    public interface PrinterAuthenticatorListener {
        void onAuthenticationStarted();
        void onAuthenticationSucceeded(String birdwingCode);
        void onAuthenticationFailed(Exception e);
    }
}
