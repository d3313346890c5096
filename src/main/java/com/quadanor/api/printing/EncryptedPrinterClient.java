/*
 * Opens a TLS socket to a printer with Apache MINA on a background thread, asks for a one-time
 * token as a JSON-RPC call once the session opens, and offers other JSON-RPC commands built as
 * Gson LinkedTreeMap dictionaries. Outgoing commands go through sendMethod into sendMessage.
 * sendMessage writes on the live session, or else restarts the connect thread and resends after a
 * delay, giving up after three retries. Incoming messages reach SessionHandler, which caches the
 * latest printer notification and closes the session unless the session type is kWifiFreAuthorize.
 * It then forwards the result to the listener on the main looper. The listener must be set before
 * the session opens, or the session is closed at once.
 */
package com.quadanor.api.printing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.annotations.SerializedName;
import com.quadanor.api.printing.codec.PrinterClientCodecFactory;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterNotification;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.api.printing.model.RPCResponseHolder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Observable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * EncryptedPrinterClient connects to the printer over SSL communicating with
 * Printer RPCs.
 */
public class EncryptedPrinterClient extends Observable implements PrinterClientInterface {

    public static final String TAG = "EncryptedPrinterClient";
    /**
     * Port used for every connection attempt made by connectSocket.
     */
    public static final int SSL_PORT = 12309;

    /**
     * Parcelable holder for one token string that Gson reads from the one_time_token field; the
     * parcel carries only that string, written and read in the same order.
     */
    public static class OneTimeToken implements Parcelable {

        @SerializedName("one_time_token")
        public String oneTimeToken;

        protected OneTimeToken(Parcel in) {
            oneTimeToken = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(oneTimeToken);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<OneTimeToken> CREATOR = new Creator<OneTimeToken>() {
            @Override
            public OneTimeToken createFromParcel(Parcel in) {
                return new OneTimeToken(in);
            }

            @Override
            public OneTimeToken[] newArray(int size) {
                return new OneTimeToken[size];
            }
        };

        public String getToken() {
            return oneTimeToken;
        }

        /**
         * Returns the raw token, which is null if the field was never set.
         */
        public String toString() {
            return oneTimeToken;
        }

    }

    /**
     * Chooses the token request sent in sessionOpened: only kAuthorize, kReauthorize and
     * kWifiFreAuthorize map to a token type, and the others leave it null. kWifiFreAuthorize also
     * keeps the session open after the first message.
     */
    public enum SessionValidation {
        kFcgiAuth,
        kAuthorize,
        kReauthorize,
        kWifiFreAuthorize,
        kAuthenticate,
    }

    /**
     * Set both from the connect future and from sessionOpened; while it is null or disconnected,
     * sendMessage takes the retry path.
     */
    private IoSession session;
    private Context context;
    private String username;
    private String thingiverseToken;
    private AuthenticationClientListener authenticationClientListener;
    private SessionValidation sessionType;
    private BroadcastReceiver broadcastReceiver;
    private PrinterNotification latestPrinterNotification;
    private Bitmap latestCameraBitmap;
    private Printer printer;
    /**
     * Counts resend attempts since the last successful write; sendMessage resets it to zero after
     * a write or after it reports failure.
     */
    private int retryCount = 0;
    /**
     * Runs connectSocket and stays alive until the session closes, so retrySocketConnection starts
     * a new one only when this is null or finished.
     */
    private Thread connectThread;

    public Context getContext() {
        return context;
    }

    public EncryptedPrinterClient(Context context, Printer printer, String username, String thingiverseToken, SessionValidation sessionType) {
        this.context = context;
        this.printer = printer;
        this.username = username;
        this.thingiverseToken = thingiverseToken;
        this.sessionType = sessionType;
        // One receiver per client; sessionOpened registers it and it unregisters itself after the
        // first token.
        this.broadcastReceiver = new TokenReceiver();
        retryCount = 0;
    }

    /**
     * Passes the token from the broadcast to the listener of the client held by PrinterManager,
     * then unregisters itself and reports disconnection to this client's listener.
     */
    public class TokenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Receiver received token");
            if (PrinterManager.getInstance().getEncryptedPrinterClient() != null) {
                // getStringExtra yields null when the broadcast has no ONE_TIME_TOKEN extra, so
                // the listener may receive null.
                PrinterManager.getInstance().getEncryptedPrinterClient().authenticationClientListener.onTokenReceived(intent.getStringExtra(PrinterClientCodecFactory.ONE_TIME_TOKEN));

                // Unregister for this token
                LocalBroadcastManager.getInstance(context)
                        .unregisterReceiver(broadcastReceiver);
                // Unregistering makes each registration handle one token; the next opened session
                // registers the receiver again.
                Log.d(TAG, "Unregister receiver");

                if (authenticationClientListener != null) {
                    authenticationClientListener.onDisconnected();
                }
            }
        }
    }

    /**
     * connectSocket blocks until the session closes, so it runs on its own thread; each call
     * replaces connectThread.
     */
    public void start() {
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                connectSocket();
            }
        });
        connectThread.start();
    }

    /**
     * Builds a new connector for each attempt, connects to the printer address on SSL_PORT, and
     * blocks until the session closes before it disposes the connector. A failure to resolve or
     * connect is sent to the listener through handleException and leaves session null.
     */
    private void connectSocket() {
        NioSocketConnector connector = new NioSocketConnector();
        // Connection attempts give up after 30 seconds.
        connector.setConnectTimeoutMillis(30000);
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(
                new PrinterClientCodecFactory()));
        connector.getFilterChain().addLast("logger", new LoggingFilter());
        // addFirst places the SSL filter ahead of the codec and logger, so it sits nearest the
        // socket and the codec sees decrypted data.
        connector.getFilterChain().addFirst("sslfilter", getSSLFilter());
        connector.setHandler(new SessionHandler());
        connector.getSessionConfig().setReuseAddress(true);

        session = null;
        try {
            ConnectFuture future = connector.connect(
                    new InetSocketAddress(InetAddress.getByName(printer.getIpAddress()), SSL_PORT));
            future.awaitUninterruptibly();
            // If the connect failed, MINA's getSession throws, and the catch below reports the
            // cause.
            session = future.getSession();
        }
        catch (Exception e) {
            e.printStackTrace();
            handleException(e);
        }

        if (session != null) {
            // Waiting on the close future keeps this thread, and so connectThread.isAlive(), busy
            // for the whole session.
            session.getCloseFuture().awaitUninterruptibly();
        }
        Log.i(TAG, "session done; closing connector");
        connector.dispose();
    }

    /**
     * Starts the connect thread if none is running, increments retryCount, and resends the same
     * message on the main looper after 3000 ms, by which time the session may be open. The resend
     * goes back through sendMessage, so a session that is still missing leads to another retry
     * until retryCount reaches 3.
     */
    private void retrySocketConnection(final LinkedTreeMap message) {
        if (connectThread == null || !connectThread.isAlive()) {
            start();
        }
        retryCount++;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                sendMessage(message);
            }
        }, 3000);
    }

    public PrinterNotification getLatestPrinterNotification() {
        return latestPrinterNotification;
    }

    /**
     * Puts the username and token into params and sends them with tokenType as the RPC method name
     * and a fixed RPC id.
     */
    private void getOneTimeToken(String tokenType, String username, String quadanorToken) {
        LinkedTreeMap<String, java.lang.Object> params = new LinkedTreeMap<String, java.lang.Object>();
        params.put("username", username);
        params.put("quadanor_token", quadanorToken);
        sendMethod(tokenType, params, 65546L);
    }

    /**
     * Sends a connect request wrapped as a process_method call; this overload adds ssid to the
     * params and the one below omits it.
     */
    public void sendSetWifiConnection(String servicePath, String password, String ssid) {
        LinkedTreeMap<String, java.lang.Object> params = new LinkedTreeMap<String, java.lang.Object>();
        params.put("service_path", servicePath);
        params.put("password", password);
        params.put("ssid", ssid);
        sendProcessMethod("connect", params, 65543L);
    }

    public void sendSetWifiConnection(String servicePath, String password) {
        LinkedTreeMap<String, java.lang.Object> params = new LinkedTreeMap<String, java.lang.Object>();
        params.put("service_path", servicePath);
        params.put("password", password);
        sendProcessMethod("connect", params, 65543L);
    }

    public void sendChangeName(String machineName) {
        LinkedTreeMap<String, java.lang.Object> params = new LinkedTreeMap<String, java.lang.Object>();
        params.put("machine_name", machineName);
        sendProcessMethod("change_machine_name", params, 0L);
    }

     public void sendRetry() {
        LinkedTreeMap<String, java.lang.Object> params = new LinkedTreeMap<String, java.lang.Object>();
        sendProcessMethod("retry", params, 0L);
    }

    /**
     * Same as start: opens the connection, and the token request follows in sessionOpened.
     */
    public void startSetupProcess() {
        start();
    }

    /** Aborts a filament-related process */
    public void sendCancelFilament() {
        LinkedTreeMap<String, java.lang.Object> params = new LinkedTreeMap<String, java.lang.Object>();
        params.put("method", "stop_filament");
        sendMethod("process_method", params);
    }

    public void sendAcknowledgeErrorCommand(Integer errorId) {
        LinkedTreeMap<String, java.lang.Object> params = new LinkedTreeMap<String, java.lang.Object>();
        // error_id is sent only when a value is given; the method entry is always present.
        if (errorId != null)
            params.put("error_id", errorId);
        params.put("method", "acknowledged");

        sendMethod("process_method", params);
    }

    public void sendAcknowledgeCompleteCommand() {
        LinkedTreeMap<String, java.lang.Object> params =
                new LinkedTreeMap<String, java.lang.Object>();
        params.put("method", "acknowledge_completed");

        sendMethod("process_method", params);
    }

    public void sendBuildPlateClearedCommand() {
        LinkedTreeMap<String, java.lang.Object> params =
                new LinkedTreeMap<String, java.lang.Object>();
        params.put("method", "build_plate_cleared");

        sendMethod("process_method", params);
    }

    public void sendLoadFilamentCommand() {
        sendFilamentCommand("load_filament");
    }

    public void sendUnloadFilamentCommand() {
        sendFilamentCommand("unload_filament");
    }

    /**
     * With no cached notification or no current process, calls the method directly with tool_index
     * 0 and a null temperature_settings. Otherwise it sends the method as a process_method
     * sub-method of the running process. Example: load_filament with latestPrinterNotification
     * null sends method load_filament with params {tool_index: 0, temperature_settings: null}.
     */
    private void sendFilamentCommand(String method) {
        LinkedTreeMap<String, java.lang.Object> params =
                new LinkedTreeMap<String, java.lang.Object>();
        if(latestPrinterNotification == null || latestPrinterNotification.getCurrentProcess() == null) {
            params.put("tool_index", 0);
            params.put("temperature_settings", null);

            sendMethod(method, params);
        } else {
            params.put("method", method);
            sendMethod("process_method", params);
        }
    }

    public void sendSkip() {
        LinkedTreeMap<String, java.lang.Object> params = new LinkedTreeMap<String, java.lang.Object>();
        params.put("method", "skip");
        sendMethod("process_method", params, 0L);
    }

    public void sendBack() {
        LinkedTreeMap<String, java.lang.Object> params = new LinkedTreeMap<String, java.lang.Object>();
        params.put("method", "back");
        sendMethod("process_method", params, 0L);
    }

    public void sendRequestCameraStart() {
        LinkedTreeMap<String, java.lang.Object> params = new LinkedTreeMap<String, java.lang.Object>();
        // Camera calls take the no-trap path: if not connected they are dropped without a retry or
        // a reported exception.
        sendMethodNoTrapException("request_camera_stream", params, 65533L);
    }

    public void sendRequestCameraStop() {
        LinkedTreeMap<String, java.lang.Object> params = new LinkedTreeMap<String, java.lang.Object>();
        sendMethodNoTrapException("end_camera_stream", params, 65534L);
    }

    public void sendPrintAgainCommand() {
        LinkedTreeMap<String, java.lang.Object> params =
                new LinkedTreeMap<String, java.lang.Object>();
        sendMethod("print_again", params);
    }

    public void sendCancelCommand(int processId) {
        LinkedTreeMap<String, java.lang.Object> params =
                new LinkedTreeMap<String, java.lang.Object>();

        sendMethod("cancel", params);
    }

    public void sendContinueProcessCommand() {
        LinkedTreeMap<String, java.lang.Object> params = new LinkedTreeMap<String, java.lang.Object>();
        params.put("method", "continue_process");
        sendMethod("process_method", params, 0L);
    }

    /**
     * Nests the call one level deeper. Example: connect with rpcId 65543 becomes {method:
     * process_method, params: {method: connect, params: params}, jsonrpc: 2.0, id: 65543}.
     */
    private void sendProcessMethod(String process_method, LinkedTreeMap<String, java.lang.Object> params, long rpcId) {
        LinkedTreeMap<String, java.lang.Object> process_params = new LinkedTreeMap<String, java.lang.Object>();
        process_params.put("method", process_method);
        process_params.put("params", params);
        sendMethod("process_method", process_params, rpcId);
    }

    /**
     * Wraps method and params in a JSON-RPC 2.0 envelope keyed method, params, jsonrpc and id,
     * then hands it to sendMessage.
     */
    private void sendMethod(String method, LinkedTreeMap<String, java.lang.Object> params, long rpcId) {
        LinkedTreeMap<String, java.lang.Object> rpc_dict = new LinkedTreeMap<String, java.lang.Object>();
        rpc_dict.put("method", method);
        rpc_dict.put("params", params);
        rpc_dict.put("jsonrpc", "2.0");
        rpc_dict.put("id", rpcId);
        sendMessage(rpc_dict); }

    private void sendMethod(String method, LinkedTreeMap<String, java.lang.Object> params) {
        // Calls without an explicit id use 0.
        sendMethod(method, params, 0L);
    }

    private void sendMethodNoTrapException(String method, LinkedTreeMap<String, java.lang.Object> params, long rpcId) {
        LinkedTreeMap<String, java.lang.Object> rpc_dict = new LinkedTreeMap<String, java.lang.Object>();
        rpc_dict.put("method", method);
        rpc_dict.put("params", params);
        rpc_dict.put("jsonrpc", "2.0");
        rpc_dict.put("id", rpcId);
        sendMessageNoTrapException(rpc_dict);
    }

    /**
     * Writes only on a connected session and otherwise returns quietly, with no retry and no
     * listener callback.
     */
    private void sendMessageNoTrapException(LinkedTreeMap message) {
        Log.v(TAG, "sendMessage " + message);
        if(session == null || !session.isConnected()) {
            return;
        }
        session.write(message);
    }

    /**
     * A write on a live session clears retryCount; otherwise the message is retried or the failure
     * is reported.
     */
    private void sendMessage(LinkedTreeMap message) {
        Log.d(TAG, "send message: " + message);
        if (session != null && session.isConnected()) {
            retryCount = 0;
            session.write(message);
        }
        else {
            // Example: with no session, sends at retryCount 0, 1 and 2 each schedule a retry, and
            // each retry increments the count. The fourth send sees 3, reports the exception and
            // resets the count, for four send attempts in all.
            if (retryCount < 3) {
                retrySocketConnection(message);
            }
            else {
                handleException(new Exception("Authentication session is not connected"));
                retryCount = 0;
            }
        }
    }

    /**
     * Convenience method to walk the entire exception chain and obtain the human-readable messages.
     *
     * @see java.lang.Throwable#getCause()
     */
    public static String getExceptionMessageChain(Throwable throwable) {
        // Messages are joined outermost first, one per line; a null message shows as the text
        // null, and a null throwable gives an empty string.
        String result = "";
        while (throwable != null) {
            result += throwable.getMessage() + "\n";
            throwable = throwable.getCause();
        }
        return result;
    }

    private void handleException(Exception e) {
        // Without a listener the exception is dropped.
        if (authenticationClientListener != null) {
            authenticationClientListener.onException(e);
        }
    }

    public Bitmap getLatestCameraBitmap() {
        return latestCameraBitmap;
    }

    public void setLatestCameraBitmap(Bitmap bitmap) {
        latestCameraBitmap = bitmap;
        // Observable ignores notifyObservers unless setChanged was called first; observers get a
        // null argument and must read the bitmap through getLatestCameraBitmap.
        setChanged();
        notifyObservers(null);
    }

    /**
     * MINA calls these methods on its I/O threads; only the listener calls in messageReceived are
     * moved to the main looper.
     */
    class SessionHandler extends IoHandlerAdapter {

        private final String TAG = EncryptedPrinterClient.class.getSimpleName()
                + "."
                + SessionHandler.class.getSimpleName();

        @Override
        public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
            Log.i(TAG, "sessionIdle " + status);
        }

        @Override
        public void sessionOpened(IoSession session) throws Exception {
            Log.i(TAG, "session opened with: " + printer.getIpAddress());
            // Storing the session here lets senders use it before the connect future returns it to
            // connectSocket.
            EncryptedPrinterClient.this.session = session;

            if (authenticationClientListener == null) {
                Log.w(TAG, "authentication client listener not connected.");
                // close(true) drops the session at once without flushing pending writes.
                session.close(true);
                return;
            }
            authenticationClientListener.onConnected();

            // The flag is cleared again in sessionClosed.
            PrinterManager.getInstance().setIsUsingEncryptedClient(true);

            // Set up a receiver for the one time token so that the listener can be notified.
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver,new IntentFilter(PrinterClientCodecFactory.BROADCAST_ONE_TIME_TOKEN));

            // Types other than the three below leave this null, and the request is still sent.
            String oneTimeTokenType = null;
            switch (sessionType) {
                case kAuthorize:
                    oneTimeTokenType = "authorize";
                    break;
                case kReauthorize:
                    oneTimeTokenType = "reauthorize";
                    break;
                case kWifiFreAuthorize:
                    oneTimeTokenType = "wifi_fre_authorize";
                    break;
            }

            // request one time token to get things started
            getOneTimeToken(oneTimeTokenType, username, thingiverseToken);
        }

        @Override
        public void sessionCreated(IoSession session) throws Exception {
            Log.i(TAG, "sessionCreated");
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            Log.v(TAG, "Session closed...");
            PrinterManager.getInstance().setIsUsingEncryptedClient(false);
        }

        @Override
        public void messageSent(IoSession session, final Object sentMessage) throws Exception {
            Log.v(TAG, "messageSent: " + sentMessage);
        }

        @Override
        public void messageReceived(IoSession session, final Object message) {
            Log.v(TAG, "message received " + message);

            // Only FRE needs more than 1 message.
            if (sessionType != SessionValidation.kWifiFreAuthorize) {
                session.close(true);
            }

            // Caching happens on the I/O thread before the post, so getLatestPrinterNotification
            // and sendFilamentCommand see the new value at once.
            if (message instanceof RPCResponseHolder) {
                RPCResponseHolder holder = (RPCResponseHolder) message;
                if (holder.printerResponse instanceof PrinterSystemNotification) {
                    latestPrinterNotification = (PrinterSystemNotification) holder.printerResponse;
                }
                else if (holder.printerResponse instanceof PrinterStateNotification) {
                    latestPrinterNotification = (PrinterStateNotification) holder.printerResponse;
                }
            }

            if (authenticationClientListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field again because setListener may have changed it between
                        // the post and the run.
                        AuthenticationClientListener listener = authenticationClientListener;
                        if (listener == null) {
                            return;
                        }

                        if (!(message instanceof RPCResponseHolder)) {
                            listener.onUnknownMessageReceived(message);
                            return;
                        }

                        RPCResponseHolder response = (RPCResponseHolder) message;

                        if (response.printerResponse instanceof PrinterSystemNotification) {
                            listener.onSystemNotificationReceived((PrinterSystemNotification) response.printerResponse);
                        } else if (response.printerResponse instanceof PrinterStateNotification) {
                            listener.onStateNotificationReceived((PrinterStateNotification) response.printerResponse);
                        } else if (response.hasError()) {
                            // Reads the code entry of the error map through its string form and
                            // parses it as an int.
                            listener.onJSONRPCErrorReceived(Integer.parseInt(response.getError().get("code").toString()));
                        } else {
                            Log.d(TAG, "Unknown message received");
                        }
                    }
                });
            } else {
                Log.w(TAG, "authentication client listener not connected.");
                session.close(true);
            }
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) {
            Log.w(TAG, "exception caught " + cause + ", " + getExceptionMessageChain(cause));
            cause.printStackTrace();
            // Closes the session at once and passes the cause to the listener wrapped in a new
            // Exception.
            session.close(true);
            handleException(new Exception("exception caught", cause));
        }

    }

    /**
     * Returns an SslFilter instance to be added to the filter chain of an IoSession
     *
     * @return SslFilter; an IllegalStateException is thrown if creating the sslcontext failed
     */
    private SslFilter getSSLFilter() {
        try {
            SSLContext sslcontext = SSLContext.getInstance("SSL");
            sslcontext.init(null, new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());

            SslFilter sf = new SslFilter(sslcontext);
            // Client mode makes this side begin the TLS handshake.
            sf.setUseClientMode(true);
            return sf;
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Must be called before the session opens, since sessionOpened and messageReceived close the
     * session when no listener is set.
     */
    public void setListener(AuthenticationClientListener listener) {
        authenticationClientListener = listener;
    }

    /**
     * Methods called from messageReceived run on the main looper; onConnected runs on a MINA
     * thread, and onException can come from the connect thread, a MINA thread or the main looper.
     */
    public interface AuthenticationClientListener {
        void onConnected();
        void onDisconnected();
        void onTokenReceived(String oneTimeToken);
        void onException(Exception exception);
        void onUnknownMessageReceived(Object message);
        void onJSONRPCErrorReceived(int errorCode);
        void onSystemNotificationReceived(PrinterSystemNotification notification);
        void onStateNotificationReceived(PrinterStateNotification notification);
    }

}
