package com.quadanor.api.printing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.c.a.b.f;
import com.c.b.l;
import com.google.a.o;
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
    protected static final String PREFS_NAME = PrinterAuthenticator.class.getCanonicalName();
    protected static final String AUTH_PATH = "auth";
    public static final String ION_INSTANCE_NAME =  "com.quadanor.mobile.PrinterAuthenticator";

    private static final String REFLECTOR_CALL = "/call";

    protected Context context;
    protected String clientSecret;
    protected Printer printer;

    protected String thingiverseAccessToken;
    protected String username;


    private PrinterAuthenticatorListener listener;
    private boolean canceled;

    public PrinterAuthenticator(Context context, Printer printer, String username, String thingiverseAccessToken) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.clientSecret = prefs.getString(CLIENT_SECRET_KEY, UUID.randomUUID().toString());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CLIENT_SECRET_KEY, this.clientSecret);
        editor.apply();


        this.printer = printer;
        this.username = username;
        this.thingiverseAccessToken = thingiverseAccessToken;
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

        l ion = l
                .a(context, ION_INSTANCE_NAME);
        ion.f().c().a(sc);
        ion.f().c().a(trustAllCerts);
        ion.e().a();
        ion.f().c().a(sc);
    }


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
        l ion = l
                .a(context, ION_INSTANCE_NAME);
        Log.v(TAG, "Ion ssl middleware ssl context: " + ion.f().c().a());
        ion.c(context)
                .b(path)
                .g("response_type", "code")
                .g("client_id", CLIENT_ID)
                .g("client_secret", clientSecret)
                .g("username", username)
                .g("thingiverse_token", thingiverseAccessToken)
                .a()
                .a(new f<o>() {
                    @Override
                    public void onCompleted(Exception e, o result) {
                        Log.w(TAG, "startAuthorizationProcess- onCompleted " + e + ", " + result);
                        if (e != null) {
                            if (listener != null) {
                                listener.onAuthenticationFailed(e);
                            }
                        } else if (result != null && result.a("answer_code")) {
                            if (listener != null) {
                                listener.onAuthenticationStarted();
                            }
                            Log.i(TAG, "get answer_code: " + result.b("answer_code"));
                            Log.i(TAG, "get answer_code.getAsString: " + result.b("answer_code").b());
                            if (!canceled) {
                                startPollingStatus((result.b("answer_code").b()));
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

    private void getAnswerStatusAndBirdwingCode(final String answerCode) {
        if (canceled) {
            return;
        }

        String path = "https://" + printer.getIpAddress() + "/" + AUTH_PATH;
        Log.w(TAG, "getAnswerStatus with " + answerCode);
        disableSSLCertificateChecking();
        l ion = l
                .a(context, ION_INSTANCE_NAME);
        Log.v(TAG, "Ion ssl middleware: " + ion.f().c());
        ion.c(context)
                .b(path)
                .g("response_type", "answer")
                .g("client_id", CLIENT_ID)
                .g("client_secret", clientSecret)
                .g("answer_code", answerCode)
                .a()
                .a(new f<o>() {
                    @Override
                    public void onCompleted(Exception e, o result) {
                        Log.w(TAG, "getAnswerStatusAndBirdwingCode - onCompleted " + e + ", " + result);
                        if (e != null) {
                            if (listener != null) {
                                listener.onAuthenticationFailed(e);
                            }
                        } else {
                            if (result.a("answer")) {
                                String answer_status = result.b("answer").b();
                                if (answer_status.equals("pending")) {
                                    if (!canceled) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() { getAnswerStatusAndBirdwingCode(answerCode); }
                                        }, 1000);
                                    }
                                } else if (answer_status.equals("accepted")) {
                                    if (listener != null) {
                                        printer.setBirdwingCode(result.b("code").b());
                                        listener.onAuthenticationSucceeded(result.b("code").b());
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

    private void getTokenByTokenContext(final String tokenContext, final f<String> callback) {
        String path = "https://" + printer.getIpAddress() + "/" + AUTH_PATH;
        disableSSLCertificateChecking();
        l ion = l
                .a(context, ION_INSTANCE_NAME);
        ion.c(context)
                .b(path)
                .g("response_type", "token")
                .g("client_id", CLIENT_ID)
                .g("client_secret", clientSecret)
                .g("auth_code", printer.getBirdwingCode())
                .g("context", tokenContext)
                .a()
                .a(new f<o>() {
                    @Override
                    public void onCompleted(Exception e, o result) {
                        Log.w(TAG, "getTokenByTokenContext - onCompleted " + e + ", " + result);
                        if (e != null) {
                            callback.onCompleted(e, null);
                        } else {
                            if (result.a("access_token")) {
                                String token = result.b("access_token").b();
                                callback.onCompleted(null, token);
                            } else {
                                callback.onCompleted( new Exception("No token: " + result), null);
                            }
                        }
                    }
                });
    }

    public void getCameraToken(final f<String> callback) {
        getTokenByTokenContext("camera", callback);
    }

    public void getRPCToken(final f<String> callback) {
        Log.d(TAG, "Get RPC token");
        getTokenByTokenContext("jsonrpc", callback);
    }

    public void getPutToken(final f<String> callback) {
        getTokenByTokenContext("put", callback);
    }

    public void callPrinterWithSerialNumber(final String serialNumber, final f<o> callback) {
        if (serialNumber != null) {
            String path = "https://reflector.printcloud.example" + REFLECTOR_CALL;
            o jsonObject = new o();
            jsonObject.a("printer_id", serialNumber);
            l
                    .a(context)
                    .l("POST", path)
                    .h("Authorization", "Bearer: " + thingiverseAccessToken)
                    .h("Content-Type", "application/json")
                    .b(jsonObject)
                    .a()
                    .a(new f<o>() {
                        @Override
                        public void onCompleted(Exception e, o jsonObject) {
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


    public interface PrinterAuthenticatorListener {
        void onAuthenticationStarted();
        void onAuthenticationSucceeded(String birdwingCode);
        void onAuthenticationFailed(Exception e);
    }
}
