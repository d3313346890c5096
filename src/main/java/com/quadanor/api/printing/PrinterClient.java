/*
 * Manages one connection to a printer: a JSON-RPC session over a MINA socket, plus HTTP requests
 * made with Ion for file uploads and camera frames. start() picks one of three routes. A stored
 * one-time token goes straight to a session. Older firmware first fetches an RPC token from the
 * authenticator. Otherwise an EncryptedPrinterClient re-authorizes and feeds a fresh token back
 * into start(). LAN printers are reached at the printer's address on PORT; reflector printers are
 * reached at a relay endpoint returned by the authenticator. A background thread holds each
 * connection until it closes. SessionHandler authenticates on open, completes callbacks waiting in
 * rpcCallbackMap, and posts listener events to the main looper. The started flag blocks a second
 * start and is cleared on each close and failure path it guards.
 */
package com.quadanor.api.printing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.HeadersCallback;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonObject;
import com.quadanor.api.model.Layout;
import com.quadanor.api.printing.codec.PrinterClientCodecFactory;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterNotification;
import com.quadanor.api.printing.model.PrinterResponse;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.api.printing.model.RPCResponseHolder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Observable;
import java.util.Random;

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
 * Extends Observable only so that setLatestCameraBitmap can tell observers a new frame is
 * available; all other events go through PrinterClientListener.
 */
public class PrinterClient extends Observable implements PrinterClientInterface{
   private static final String TAG = PrinterClient.class.getSimpleName();
    public static final int PORT = 9999;
    /**
     * How long sendGetSystemInformationCommandWithCallback waits for a matching reply before it
     * fails its callback with "Timed out".
     */
    public static final int PRINTER_TIMEOUT_MILLIS = 20000;
    private static final String REFLECTOR_PRINTERS = "/printers";
    private PrinterClientListener printerClientListener;
    /**
     * Maps a request id to the callback waiting for that reply. An entry is removed when its reply
     * arrives, when its timeout fires, or when the session closes. It is read on the MINA I/O
     * thread and on the main thread.
     */
    private final LinkedTreeMap<Integer, FutureCallback<RPCResponseHolder>> rpcCallbackMap;
    private boolean cameraRunning = false;
    private Bitmap latestCameraBitmap;
    /**
     * Holds the last system or state notification seen in messageReceived. start() clears it, and
     * the auth-error and relay-lookup paths replace it with a notification they build themselves.
     * sendDirectlyOrViaProcess reads it to decide how to route a command.
     */
    private PrinterNotification latestPrinterNotification;
    private Context context;
    private final Printer printer;
    /**
     * Access token sent by authenticateSession when the session opens. When it is null on a LAN
     * printer, startSession fetches one from the authenticator before connecting.
     */
    private String rpcToken;
    private PrinterAuthenticator authenticator;
    private boolean fetchJobIDForSlice; // Set while waiting for the job ID of a slice print
    /**
     * The relay host, port, call id and client code are filled in by connectToPrinterViaReflector,
     * then read by BotConnectorThread and the reflector SessionHandler. They stay set after a
     * session ends.
     */
    private String relayIPAddress;
    private int relayPort;
    private String callId;
    private String clientCode;
    private EncryptedPrinterClient encryptedPrinterClient;

    /**
     * Callbacks that this class invokes on the main looper through Handler posts, never on the
     * MINA I/O thread.
     */
    public interface PrinterClientListener {
        void onDisconnected();
        void onSystemNotificationReceived(PrinterSystemNotification printerResponse);
        void onStateNotificationReceived(PrinterStateNotification printerResponse);
        void onUnknownMessageReceived(Object message);
        void onException(Exception e);
        void onConnected();
    }

    /**
     * This constructor leaves printerManager null, so checkPrinterConfiguration can update the
     * Printer object in memory but will only log instead of saving it.
     */
    public PrinterClient(Context context, Printer printer, PrinterAuthenticator authenticator) {
        this.printer = printer;
        this.context = context;
        this.authenticator = authenticator;
        this.rpcCallbackMap = new LinkedTreeMap();
    }
    private PrinterManager printerManager;
    public PrinterClient(Context context, PrinterManager printerManager, Printer printer, PrinterAuthenticator authenticator) {
        this.printer = printer;
        this.printerManager = printerManager;
        this.context = context;
        this.authenticator = authenticator;
        this.rpcCallbackMap = new LinkedTreeMap();
    }

    /**
     * Walks the cause chain and appends each message followed by a newline. For example, an
     * exception "A" caused by "B" yields "A\nB\n". A null message is appended as "null", and a
     * null argument returns an empty string.
     */
    public static String getExceptionMessageChain(Throwable th) {
        String msg = "";
        while (th != null) {
            msg += th.getMessage() + "\n";
            th = th.getCause();
        }
        return msg;
    }

    /**
     * True between setFetchJobIDForSlice(true) and the first notification that carries a current
     * process, because saveJobIDForPrint clears it.
     */
    public boolean fetchingJobIDForSlice() {
        return this.fetchJobIDForSlice;
    }

    /**
     * Returns the Context given to the constructor; Ion and the broadcast and preference calls
     * here all use it.
     */
    @Override
    public Context getContext() {
        return this.context;
    }

    public void setFetchJobIDForSlice(boolean fetch) {
        this.fetchJobIDForSlice = fetch;
    }

    @Override
    public PrinterNotification getLatestPrinterNotification() {
        return this.latestPrinterNotification;
    }

    public void setLatestPrinterNotification(PrinterNotification printerNotification) {
        this.latestPrinterNotification = printerNotification;
    }

    @Override
    public Bitmap getLatestCameraBitmap() {
        return this.latestCameraBitmap;
    }

    /**
     * Assigning the bitmap and marking the object changed before notifyObservers is what makes
     * observers fire. getCameraImage writes the field directly and does not go through this
     * method.
     */
    @Override
    public void setLatestCameraBitmap(Bitmap value) {
        this.latestCameraBitmap = value;
        setChanged();
        notifyObservers(null);
    }

    /**
     * Guards start() against running twice. Every failure or close path resets it to false so that
     * a later start() can try again.
     */
    private boolean started;
    /**
     * When the printer is not authorized, this reports an exception and returns with started still
     * false. In the one-time-token branch the token is cleared on the Printer and the state is
     * saved before connecting, so the same token is not used by a later start(). The third branch
     * leaves started true while re-authorization runs.
     */
    public void start() {
        if (started) {
            return;
        }
        if (!printer.isAuthorized()) {
            handleException(new Exception("Printer not authorized"));
            return;
        }
        started = true;
        if (printer.getOneTimeToken() != null) {
            Log.d(TAG, "Has OTT: " + printer.getOneTimeToken());
            rpcToken = printer.getOneTimeToken();
            printer.setOneTimeToken(null);
            latestPrinterNotification = null;
            PrinterManager.getInstance().saveState();
            startSession();
        } else if (printer.isApi17AndBelow()) {
            Log.d(TAG, "No token, and firmware is 1.7 or below");
            rpcToken = null;
            latestPrinterNotification = null;
            startSession();
        } else {
            Log.d(TAG, "Does not have token, and API is greater than 1.7. Need to Reauthorize");
            startReauthorization();
        }
    }

    /**
     * A printer that is not on the LAN cannot be re-authorized here, so this goes straight to
     * startSession, which then takes the reflector route or only logs. On the LAN, the encrypted
     * client's onTokenReceived turns the token into a one-time token and calls start() again,
     * which then takes the token branch.
     */
    private void startReauthorization() {
        if (!printer.isOnLAN()){
            Log.d(TAG, "Cannot ReAuth reflector printer");
            startSession();
        } else {
            Log.d(TAG, "ReAuth local printer");
            //ReAuth
            encryptedPrinterClient= new EncryptedPrinterClient(context,
                    printer,
                    authenticator.username, authenticator.thingiverseAccessToken,
                    EncryptedPrinterClient.SessionValidation.kReauthorize);
            encryptedPrinterClient.setListener(new EncryptedPrinterClient.AuthenticationClientListener() {
                @Override
                public void onConnected() {
                    // Registers the encrypted client with the shared PrinterManager while it is
                    // connected, and removes it again in onDisconnected.
                    PrinterManager.getInstance().setEncryptedPrinterClient(encryptedPrinterClient);
                }
                @Override
                public void onDisconnected() {
                    PrinterManager.getInstance().setEncryptedPrinterClient(null);
                    encryptedPrinterClient.setListener(null);
                    encryptedPrinterClient = null;
                }
                @Override
                public void onTokenReceived(String token) {
                    Log.d(TAG, "Reauth OTT: " + token);
                    // The received token is stored both as the one-time token and through
                    // setBirdwingCode before start() is re-entered.
                    printer.setOneTimeToken(token);
                    printer.setBirdwingCode(token);
                    // started must be reset here, or the re-entered start() would return at its
                    // first check and never open a session.
                    started = false;
                    start();
                }
                @Override
                public void onSystemNotificationReceived(PrinterSystemNotification printerResponse) {
                    Log.d(TAG, "Notification received: " + printerResponse);
                }

                @Override
                public void onStateNotificationReceived(PrinterStateNotification printerResponse) {
                    Log.d(TAG, "Notification received: " + printerResponse);
                }

                @Override
                public void onUnknownMessageReceived(Object message) {
                    Log.d(TAG, "************Unknown message received*******************: " + message);
                }

                @Override
                public void onJSONRPCErrorReceived(int errorCode) {
                    // Replaces the latest notification with a state notification marked
                    // unauthenticated, then broadcasts a status-update intent so receivers read it
                    // back through getLatestPrinterNotification.
                    if (errorCode == 27) {
                        //Invalid authentication, need to re authorize
                        PrinterStateNotification newNotification = new PrinterStateNotification();
                        newNotification.setAuthenticatedState(false);
                        latestPrinterNotification = newNotification;
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.quadanor.api.BROADCAST_PRINTER_STATUS_UPDATE"));
                    }
                }

                @Override
                public void onException(Exception ex) {
                    ex.printStackTrace();
                    // Clearing started lets a later start() retry after the re-authorization
                    // client fails.
                    started = false;
                    handleException(ex);
                }
            });

            encryptedPrinterClient.start();
        }
    }

    /**
     * Copies the session field into a local because BotConnectorThread sets the field to null in
     * its finally block once the session ends. close(true) closes immediately, and
     * SessionHandler.sessionClosed then fails any pending RPC callbacks.
     */
    public void stop(){
        if (!started) {
            return;
        }
        started = false;
        IoSession session = this.session;
        if (session != null) {
            session.close(true);
        }
    }

    /**
     * A LAN printer with a token connects on a new thread; note that connectToBot starts yet
     * another thread of its own. Without a token, this asks the authenticator for one and calls
     * itself again once it is stored. A printer that is neither on the LAN nor on the reflector
     * only gets a log line, and started stays true.
     */
    private void startSession() {
        Log.d(TAG, "startSession");
        if (printer.isOnLAN()) {
            Log.d(TAG, "LAN printer management" + printer);
            if(rpcToken != null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connectToBot(false);
                    }
                }).start();
            }else{
                authenticator.getRPCToken(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            started = false;
                            handleException(e);
                        } else {
                            rpcToken = result;
                            startSession();
                        }
                    }
                });
            }
        } else if (printer.isOnReflector()) {
            Log.d(TAG, "Reflector printer management: " + printer);
            connectToPrinterViaReflector(printer);
        } else {
            Log.d(TAG, "Device reg printer management: " + printer);
        }
    }

    /**
     * Builds a MINA SslFilter in client mode from an SSLContext that uses the single inline trust
     * manager and a SecureRandom. Any setup exception is rethrown wrapped in
     * IllegalStateException.
     */
    private SslFilter getSSLFilter(){
        try {
            SSLContext sslcontext = SSLContext.getInstance("SSL");
            sslcontext.init(null,
                    new TrustManager[] { new X509TrustManager() {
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
                    } }, new SecureRandom());
            SslFilter sf = new SslFilter(sslcontext);
            sf.setUseClientMode(true);
            return sf;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void connectToBot(boolean useReflector) {
        //Connect on a background thread
        new Thread(new BotConnectorThread(useReflector)).start();
    }

    /**
     * Connects, then blocks in finally until the session's close future completes, so each thread
     * owns one connection for its whole life. The relay path uses a 5 second connect timeout and
     * the LAN path uses 30 seconds.
     */
    private class BotConnectorThread implements Runnable{
        boolean useReflector;
        BotConnectorThread(boolean reflector){
            useReflector = reflector;
        }
        @Override
        public void run(){
            Log.d(TAG, "connectSocket " + (useReflector ? "reflector" : "LAN"));
            NioSocketConnector connector = new NioSocketConnector();
            if(useReflector) {
                connector.setConnectTimeoutMillis(5 * 1000);
            }else {
                connector.setConnectTimeoutMillis(30 * 1000);
            }
            // The codec is added before the logger. Incoming bytes are decoded first, so the
            // logger sees decoded message objects, and outgoing maps are logged before they are
            // encoded.
            connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PrinterClientCodecFactory()));
            connector.getFilterChain().addLast("logger", new LoggingFilter());
            if(useReflector){
                // This handler authenticates with the relay credentials. If any of them is null,
                // its constructor falls back to LAN-style token authentication.
                connector.setHandler(new SessionHandler(callId, printer.getSerialNumber(), clientCode));
            }else{
                connector.setHandler(new SessionHandler());
            }
            connector.getSessionConfig().setReuseAddress(true);

            try {
                ConnectFuture future;
                if(useReflector) {
                    Log.i(TAG, "trying to connect with reflector: "+relayIPAddress+":"+relayPort);
                    InetSocketAddress reflectorAddress = new InetSocketAddress(InetAddress.getByName(relayIPAddress), relayPort);
                    future = connector.connect(reflectorAddress);
                }else{
                    Log.i(TAG, "trying to connect without reflector: "+printer.getIpAddress()+":"+PORT);
                    future = connector.connect(new InetSocketAddress(InetAddress.getByName(printer.getIpAddress()),PORT));
                }
                // A failed connect surfaces as an exception from getSession, which lands in the
                // catch block; on success the session is stored for stop() and sendMessage.
                future.awaitUninterruptibly();
                session = future.getSession();
            }catch (Exception e) {
                Log.w(TAG, "bot details Failed to connect." + e.getCause() + ", Message: "+e.getMessage());
                e.printStackTrace();
                started = false;
                handleException(e);
            }finally {
                // Waiting for the close future keeps the connector alive for the whole session.
                // dispose() then releases its I/O resources, and nulling the field makes later
                // sends report "Not connected".
                if (session != null) {
                    session.getCloseFuture().awaitUninterruptibly();
                }
                Log.i(TAG, "session done; closing connector");
                started = false;
                connector.dispose();
                session = null;
            }
        }
    }

    /**
     * Receives MINA I/O events for a single connection. The no-arg form is used for LAN sessions;
     * the three-argument form is used for reflector sessions when all its values are present.
     */
    class SessionHandler extends IoHandlerAdapter {
        private final String TAG = PrinterClient.class.getSimpleName() + "." + SessionHandler.class.getSimpleName();
        private boolean reflector;
        private String callId, serialNumber, clientCode;

        public SessionHandler(){
            reflector = false;
        }

        /**
         * If any of the three values is null, the handler is built for a LAN session, so
         * authenticateSession runs on open instead of the relay auth packet.
         */
        public SessionHandler(String callId, String serialNumber, String clientCode){
            if(callId == null || serialNumber == null || clientCode == null){
                reflector = false;
                return;
            }
            reflector = true;
            this.callId = callId;
            this.serialNumber = serialNumber;
            this.clientCode = clientCode;

        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus status) {
            Log.i(TAG, "sessionIdle " + status);
        }

        /**
         * Sets the outer session field here because the connecting thread only assigns it after
         * the connect future completes. sendMessage needs it at once to send the authentication
         * message, and without it that first write would fail with "Not connected".
         */
        @Override
        public void sessionOpened(IoSession session) {
            Log.i(TAG, "session opened");
            PrinterClient.this.session = session;
            if(reflector){
                authenticateReflectorSession(callId, serialNumber, clientCode);
            }else {
                authenticateSession();
            }
            if (printerClientListener != null) { new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    printerClientListener.onConnected();
                } });
            }
        }

        @Override
        public void sessionCreated(IoSession session) {
            Log.i(TAG, "sessionCreated");
        }

        @Override
        public void messageSent(IoSession session, Object message) {
        }

        /**
         * Runs for both stop() and remote closes. Each pending RPC callback gets a "Session
         * closed" error on the main thread, and the map is cleared so their timeouts find nothing
         * to cancel.
         */
        @Override
        public void sessionClosed(IoSession session) {
            Log.v(TAG, "Session closed...");
            started = false;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            if (printerClientListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        printerClientListener.onDisconnected();
                    }
                });
            }

            for (final FutureCallback<RPCResponseHolder> callback : rpcCallbackMap.values()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(new Exception("Session closed"), null);
                    }
                });
            }
            rpcCallbackMap.clear();
        }

        /**
         * A reply whose id has a pending callback is posted to that callback and removed under the
         * map lock. Replies with fixed ids or id 0 find no entry and only reach the listener.
         * System and state notifications also become latestPrinterNotification, before the
         * listener is called.
         */
        @Override
        public void messageReceived(IoSession session, final Object message) {
            if (message instanceof RPCResponseHolder) {
                RPCResponseHolder holder = (RPCResponseHolder) message;
                synchronized (rpcCallbackMap) {
                    if (rpcCallbackMap.containsKey(holder.id)) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        final FutureCallback<RPCResponseHolder> callback = rpcCallbackMap.get(holder.id);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCompleted(null, holder);
                            }
                        });
                        rpcCallbackMap.remove(holder.id);
                    }
                }
                if (holder.printerResponse instanceof PrinterSystemNotification) {
                    latestPrinterNotification = (PrinterSystemNotification) holder.printerResponse;
                } else if (holder.printerResponse instanceof PrinterStateNotification) {
                    latestPrinterNotification = (PrinterStateNotification) holder.printerResponse;
                }
            }

            if (printerClientListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        RPCResponseHolder holder = (RPCResponseHolder) message;
                        if (holder.printerResponse instanceof PrinterSystemNotification) {
                            PrinterSystemNotification printerSystemNotification = (PrinterSystemNotification) holder.printerResponse;
                            //Did we fetch JobID for Slice
                            if(fetchingJobIDForSlice()) {
                                PrinterResponse.Process currentProcess = printerSystemNotification.getCurrentProcess();

                                if(currentProcess != null) {
                                    //Save jobID
                                    saveJobIDForPrint(currentProcess.id);
                                }
                            }

                            printerClientListener.onSystemNotificationReceived(printerSystemNotification);
                        } else if (holder.printerResponse instanceof PrinterStateNotification) {
                            PrinterStateNotification printerStateNotification = (PrinterStateNotification) holder.printerResponse;

                            //Did we fetch JobID for Slice
                            if(fetchingJobIDForSlice()) {
                                PrinterResponse.Process currentProcess = printerStateNotification.getCurrentProcess();

                                if(currentProcess != null) {
                                    //Save jobID
                                    saveJobIDForPrint(currentProcess.id);
                                }
                            }
                            printerClientListener.onStateNotificationReceived(printerStateNotification);
                        } else {
                            printerClientListener.onUnknownMessageReceived(message);
                        }
                    }
                });
            }
        }

        /**
         * Any I/O or codec error closes the session at once, so sessionClosed also runs and fails
         * the pending callbacks. The exception is then passed to the listener wrapped with the
         * cause kept.
         */
        @Override
        public void exceptionCaught(IoSession session, Throwable cause) {
            Log.w(TAG, "exception caught " + cause + ", " + getExceptionMessageChain(cause));
            session.close(true);
            started = false;
            handleException(new Exception("exception caught", cause));
        }
    }

    private IoSession session;
    /**
     * Builds the first packet of a relay session: a JSON-RPC "auth_packet" with call_id,
     * printer_id and client_code in params and no id field. It is sent from sessionOpened before
     * any other command.
     */
    public void authenticateReflectorSession(String callId, String serialNumber, String clientCode){
        //Send packet to reflector to authenticate
        LinkedTreeMap packet = new LinkedTreeMap();
        LinkedTreeMap params = new LinkedTreeMap();

        params.put("call_id", callId);//The call_id for the session (string)
        params.put("printer_id", serialNumber);//The printer id (string)
        params.put("client_code", clientCode);//The code for the session (string)

        packet.put("jsonrpc", "2.0");
        packet.put("method", "auth_packet");
        packet.put("params", params);
        sendMessage(packet);
    }
    /**
     * Sends the rpcToken as access_token in an "authenticate" call with fixed id 123. If rpcToken
     * is null, the value sent is null.
     */
    private void authenticateSession(){
        //Send the access token to authenticate the session
        LinkedTreeMap payload = new LinkedTreeMap();
        LinkedTreeMap params = new LinkedTreeMap();
        params.put("access_token", rpcToken);

        payload.put("id", 123);
        payload.put("params", params);
        payload.put("jsonrpc", "2.0");
        payload.put("method", "authenticate");
        sendMessage(payload);
    }

    /**
     * When no session is open or it is disconnected, the payload is dropped and the listener gets
     * a "Not connected" exception.
     */
    private void sendMessage(LinkedTreeMap payload) {
        Log.v(TAG, "sendMessage " + payload);

        if (this.session != null && this.session.isConnected()) {
            this.session.write(payload);
        } else {
            handleException(new Exception("Not connected"));
        }
    }

    /**
     * Same as sendMessage, but when not connected it drops the payload without reporting anything.
     * The camera stream requests use it.
     */
    private void sendMessageNoTrapException(final LinkedTreeMap payload) {
        Log.v(TAG, "sendMessage " + payload);
        if (session != null && session.isConnected()) {
            session.write(payload);
        }
    }

    /**
     * Commands sent through this overload carry request id 0, so messageReceived never matches
     * their replies to a callback.
     */
    private void sendMethod(String methodName, LinkedTreeMap<String, Object> params) {
        sendMethod(methodName, params, 0);
    }

    /**
     * Every outgoing call is a JSON-RPC 2.0 map with method, params and id. The codec filter in
     * the connector chain turns the map into wire bytes.
     */
    private void sendMethod(String methodName, LinkedTreeMap<String, Object> params, long requestId) {
        LinkedTreeMap payload = new LinkedTreeMap();

        payload.put("method", methodName);
        payload.put("params", params);
        payload.put("jsonrpc", "2.0");
        payload.put("id", requestId);
        sendMessage(payload);
    }

    private void sendMethodNoTrapException(String methodName, LinkedTreeMap<String, Object> params, long requestId) {
        LinkedTreeMap payload = new LinkedTreeMap();

        payload.put("method", methodName);
        payload.put("params", params);
        payload.put("jsonrpc", "2.0");
        payload.put("id", requestId);
        sendMessageNoTrapException(payload);
    }

    /**
     * The id comes from Random.nextInt, so it can be any int, negative included. The entry is
     * added before sending so that a fast reply can find it. The reply and the timeout both check
     * and remove the entry under the map lock, so only the first of the two completes the
     * callback.
     */
    public void sendGetSystemInformationCommandWithCallback(final FutureCallback<RPCResponseHolder> callback) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();

        final int rpcCallbackId = new Random().nextInt();
        rpcCallbackMap.put(rpcCallbackId, callback);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (rpcCallbackMap) {
                    if (rpcCallbackMap.containsKey(rpcCallbackId)) {
                        Log.i(TAG, "cancelling callback for " + rpcCallbackId);
                        rpcCallbackMap.remove(rpcCallbackId);
                        callback.onCompleted(new Exception("Timed out"), null);
                    }
                }
            }
        }, PRINTER_TIMEOUT_MILLIS);

        sendMethod("get_system_information", params, rpcCallbackId);
    }
    /**
     * Uses a fixed id with no callback entry, so the reply reaches only the listener path in
     * messageReceived.
     */
    public void sendGetSystemInformationCommand() {
        sendMethod("get_system_information", new LinkedTreeMap(), 65536L);
    }

    @Override
    public void sendCancelCommand(int processId) {
        sendMethod("cancel", new LinkedTreeMap());
    }

    /**
     * Commands that act on the running process are sent as "process_method", with the sub-command
     * named in params under "method".
     */
    @Override
    public void sendCancelFilament() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        params.put("method", "stop_filament");
        sendMethod("process_method", params);
    }

    @Override
    public void sendSkip() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        params.put("method", "skip");
        sendMethod("process_method", params);
    }

    @Override
    public void sendBack() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        params.put("method", "back");
        sendMethod("process_method", params);
    }

    @Override
    public void sendRetry() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        params.put("method", "retry");
        sendMethod("process_method", params);
    }

    @Override
    public void startSetupProcess() {
        start();
    }

    @Override
    public void sendBuildPlateClearedCommand() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();

        params.put("method", "build_plate_cleared");
        sendMethod("process_method", params);
    }

    /**
     * The path is just the file name, matching the name under which printFile uploaded the file.
     */
    private void sendPrintCommand(String path) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        params.put("filepath", path);
        sendMethod("print", params);
    }

    /**
     * Passes a download URL to the printer in a "cloud_slice_print" call; id 0, so the reply goes
     * only to the listener.
     */
    public void sendCloudSlicedPrint(String slicedPrintDownloadURL){
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        params.put("url", slicedPrintDownloadURL);
        sendMethod("cloud_slice_print", params);
    }

    @Override
    public void sendPrintAgainCommand() {
        sendMethod("print_again", new LinkedTreeMap());
    }

    public void sendPauseCommand(int processId) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        params.put("method", "suspend");
        sendMethod("process_method", params);
    }

    public void sendResumeCommand(int processId) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        params.put("method", "resume");
        sendMethod("process_method", params);
    }

    /**
     * The camera start and stop requests use the non-reporting send, so when disconnected they are
     * dropped without an onException callback.
     */
    @Override
    public void sendRequestCameraStart() {
        sendMethodNoTrapException("request_camera_stream", new LinkedTreeMap(), 65533L);
    }

    @Override
    public void sendRequestCameraStop() {
        sendMethodNoTrapException("end_camera_stream", new LinkedTreeMap(), 65534L);
    }

    /**
     * Sends load_filament for tool 0 with temperature_settings set to null. It goes through
     * process_method only when the latest notification reports a current process.
     */
    @Override
    public void sendLoadFilamentCommand() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();

        params.put("tool_index", 0);
        params.put("temperature_settings", null);
        sendDirectlyOrViaProcess("load_filament", params);
    }


    /**
     * This and the similar methods below each use a fixed request id instead of a tracked
     * callback, so their replies arrive only through the listener.
     */
    public void sendLoadPrintTool() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        params.put("index", 0);
        sendMethod("load_print_tool", params, 65527L);
    }

    public void sendGetZOffset(){
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        sendMethod("get_z_adjusted_offset", params, 65537L);

    }
    public void sendGetAvailableZOffset(){
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        sendMethod("get_available_z_offset_adjustment", params, 65538L);

    }

    /**
     * The float offset is placed in params unchanged under "offset"; the firmware call decides its
     * unit and range.
     */
    public void sendSetZOffset(float offset){
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        params.put("offset", offset);

        sendMethod("set_z_adjusted_offset", params, 65539L);

    }

    public void sendZCalibrate(){
        sendMethod("calibrate_z_offset", new LinkedTreeMap(), 65540L);
    }

    public void sendHasZCalibrationRoutine(){
        sendMethod("has_z_calibration_routine", new LinkedTreeMap(), 65541L);
    }

    public void sendGetNetInfo() {
        sendMethod("network_state", new LinkedTreeMap(), 65532L);
    }

    public void sendGetDeferredWifiResult(){
        sendMethod("get_deferred_wifi_result", new LinkedTreeMap(), 65544L);
    }

    public void sendChangeMachineName(String newNickname){
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        params.put("machine_name", newNickname);

        sendMethod("change_machine_name", params, 65545L);
    }

    public void sendGetReflectorStatus() {
        sendMethod("get_cloud_services_info", new LinkedTreeMap(), 65530L);
    }

    /**
     * The Boolean is put into params as given, so a null argument sends "enabled": null.
     */
    public void setReflectorStatus(Boolean isEnabled) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        params.put("enabled", isEnabled);
        sendMethod("set_reflector_enabled", params, 65535L);
    }



    /**
     * Sets the visibility of the toolhead error "filament_slip": the ignore argument becomes the
     * "ignored" value.
     */
    public void setFilamentErrorDetectionStatus(Boolean ignore) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        params.put("error", "filament_slip");
        params.put("ignored", ignore);
        sendMethod("set_toolhead_error_visibility", params, 65529L);
    }

    public void sendLowerBuildPlate() {
        sendMethod("park", new LinkedTreeMap(), 65528L);
    }


    /**
     * Mirrors sendLoadFilamentCommand, with the same tool index, null temperature settings and
     * routing rule.
     */
    public void sendUnloadFilamentCommand() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        params.put("tool_index", 0);
        params.put("temperature_settings", null);
        sendDirectlyOrViaProcess("unload_filament", params);
    }

    /**
     * Always routed through process_method, with "acknowledge_failure" as the inner method and no
     * other params.
     */
    @Override
    public void sendAcknowledgeErrorCommand(Integer errorId) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        sendViaProcess("acknowledge_failure", params);
    }

    @Override
    public void sendAcknowledgeCompleteCommand() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();
        params.put("method","acknowledge_completed");
        sendMethod("process_method", params);

    }

    @Override
    public void sendContinueProcessCommand() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap();

        params.put("method", "continue_process");
        sendMethod("process_method", params);
    }

    /**
     * The RPC token fetch only decides when the call is sent. Neither its error nor its result is
     * read, so drm_print goes out with the layout id once the fetch completes either way.
     */
    public void printStreamedLayout(final Layout layout) {
        authenticator.getRPCToken(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                LinkedTreeMap<String, Object> params = new LinkedTreeMap();
                params.put("layout_id", layout.getId());
                sendMethod("drm_print", params);
            }
        });
    }
    /**
     * Same pattern as printStreamedLayout, but sends "library_print" with the layout id.
     */
    public void printLayout(final Layout layout) {
        authenticator.getRPCToken(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                LinkedTreeMap<String, Object> params = new LinkedTreeMap();
                params.put("layout_id", layout.getId());
                sendMethod("library_print", params);
            }
        });
    }

    /**
     * First gets an upload token. If that fails, its error goes to the callback; otherwise the
     * upload and print run in the private overload.
     */
    public void printFile(final File file, final FutureCallback<Boolean> callback) {
        authenticator.getPutToken(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String putToken) {
                Log.d(TAG, "getPutToken.onCompleted " + e + ", " +putToken);
                if (e != null ) {
                    callback.onCompleted(e, null);
                    return;
                }
                printFile(file, putToken, callback);
            }
        });
    }

    /**
     * available() on a fresh FileInputStream gives the number of bytes left to read, which is used
     * as the PUT body length. A missing file completes with false, and a length read error
     * completes with null.
     */
    private void printFile(File file, String putToken, final FutureCallback<Boolean> callback) {
        Log.d(TAG, "printFile " + file + ", "+putToken);
        FileInputStream fis = null;
        int fileLen;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.onCompleted(e, false);
            return;
        }
        try{
            fileLen = fis.available();
        }catch (IOException e){
            callback.onCompleted(e, null);
            return;
        }
        // Builds the upload URL from the printer's IP address, the "//current_thing/" path, the
        // file name and a token query. For example, file "a.makerbot" with token T becomes
        // ".../current_thing/a.makerbot?token=T".
        String path = "http://" + printer.getIpAddress() + "//current_thing/"+file.getName();
        String uploadURL = path+"?token="+putToken;

        Log.d(TAG, "path: "+uploadURL);

        // Ion sends a PUT that streams the open file. The headers callback only logs, and the
        // string callback below decides what happens next.
        Builders.Any.B put = Ion.with(context).load("PUT", uploadURL);

        ( put.onHeaders(new HeadersCallback() {
            @Override
            public void onHeaders(HeadersResponse headers) {
                Log.d("printFile", "headers: "+headers);
            }
        }).setStreamBody(fis, fileLen).asString()).setCallback(new FutureCallback<String>() {
            // The caller is given true as soon as the upload succeeds, before the print command is
            // sent. true therefore means the file was uploaded, not that printing started.
            @Override
            public void onCompleted(Exception e, String result) {
                Log.i(TAG, "print PUT completed: " + e + ", " + result);
                if (e != null) {
                    callback.onCompleted(e, null);
                    return;
                }
                callback.onCompleted(null, true);
                //startPrint
                sendPrintCommand(file.getName());
            }
        });
    }
    // Checks if an update is needed to the printer object
    public void checkPrinterConfiguration(PrinterSystemNotification systemNotification) {
        // A field is copied from the notification only when both the stored and the received
        // values are non-null and differ. Firmware versions are first compared as strings and then
        // updated part by part in place. For example, stored 1.7.0 against received 1.8.0 changes
        // only minor. The changes are saved only when printerManager was given to the constructor.
        boolean shouldSaveAfterUpdate = false;
        if (printer != null && systemNotification != null) {
            Log.d(TAG, "Checking Printer for upgrade");

            //Check machine name
            if (printer.getMachineName() != null && systemNotification.machineName != null && !printer.getMachineName().equals(systemNotification.machineName)) {
                printer.setMachineName(systemNotification.machineName);
                shouldSaveAfterUpdate = true; // save printer to PrinterManager
            }

            //Check api version
            if (printer.getApiVersion() != null && systemNotification.apiVersion != null && !printer.getApiVersion().equals(systemNotification.apiVersion)) {
                printer.setApiVersion(systemNotification.apiVersion);
                shouldSaveAfterUpdate = true; // save printer to PrinterManager
            }

            //Check firmware version
            if (printer.getFirmwareVersion() != null && systemNotification.firmwareVersion != null && !printer.getFirmwareVersion().toString().equals(systemNotification.firmwareVersion.toString())) {
                Printer.FirmwareVersion storedVersion = printer.getFirmwareVersion();
                Printer.FirmwareVersion receivedVersion = systemNotification.firmwareVersion;
                if(storedVersion.major != null && receivedVersion.major != null && !storedVersion.major.equals(receivedVersion.major)) {
                    storedVersion.major = receivedVersion.major;
                    shouldSaveAfterUpdate = true; // save printer to PrinterManager
                }
                if(storedVersion.minor != null && receivedVersion.minor != null && !storedVersion.minor.equals(receivedVersion.minor)) {
                    storedVersion.minor = receivedVersion.minor;
                    shouldSaveAfterUpdate = true; // save printer to PrinterManager
                }
                if(storedVersion.bugfix != null && receivedVersion.bugfix != null && !storedVersion.bugfix.equals(receivedVersion.bugfix)) {
                    storedVersion.bugfix = receivedVersion.bugfix;
                    shouldSaveAfterUpdate = true; // save printer to PrinterManager
                }
            }




        } else {
            Log.e(TAG, "UNABLE TO CHECK PRINTER. PRINTER OR NOTIFICATION ARE NULL");
        }

        if (shouldSaveAfterUpdate) {
            if(printerManager != null){
                printerManager.saveState();
                Log.i(TAG, "PRINTER UPDATED>"+printer);
            }else{
                Log.e(TAG, "PrinterManager value was null when checking printer config");
            }
        }
    }

    /**
     * Gets a camera token, downloads one frame from the printer's /camera endpoint, decodes it
     * into a Bitmap, stores it in latestCameraBitmap, and returns it through the callback. Token
     * and download errors are passed straight to the callback.
     */
    public void getCameraImage(final FutureCallback<Bitmap> callback) {
        authenticator.getCameraToken(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String cameraToken) {
                if (e != null) {
                    callback.onCompleted(e, null);
                    return;
                }
                String uri = "http://" + printer.getIpAddress() + "/camera";
                Builders.Any.B data = Ion.with(context).load(uri);
                data = data.addQuery("token", cameraToken);
                data.asInputStream().setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception error, InputStream result) {
                        if (error != null) {
                            callback.onCompleted(error, null);
                            return;
                        }
                        DataInputStream dis = new DataInputStream(result);
                        try {
                            // Header: an unused int, then width, height and image format
                            dis.readInt();
                            // The frame starts with four big-endian ints: the first is skipped,
                            // then width, height and format. All remaining bytes are read from the
                            // same stream in 16 KB chunks. A read error stops the loop, and
                            // whatever bytes were read so far are decoded.
                            int width = dis.readInt();
                            int height = dis.readInt();
                            int format = dis.readInt();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] buff = new byte[16384];
                            try {
                                while (true) {
                                    int read = result.read(buff, 0, buff.length);
                                    if (read == -1) {
                                        break;
                                    }
                                    bos.write(buff, 0, read);
                                }
                                bos.flush();
                            } catch (IOException error2) {
                                error2.printStackTrace();
                            }
                            byte[] data = bos.toByteArray();
                            // Format 1 is treated as raw YUY2, at two bytes per pixel, so a
                            // 640x480 frame is 614400 bytes. It is compressed to a quality-100
                            // JPEG and decoded, because BitmapFactory cannot read raw YUV.
                            if (format == 1) {
                                YuvImage yuvImg = new YuvImage(data, ImageFormat.YUY2, width, height, null);
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                yuvImg.compressToJpeg(new Rect(0, 0, width, height), 100, out);
                                byte[] imageBytes = out.toByteArray();
                                Bitmap latestCameraBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                                //If z18, need to rotate
                                try {
                                    // Rotates the frame by -90 degrees when the default printer's
                                    // machine type equals the one constant checked. Errors and
                                    // out-of-memory during rotation are only logged, so the
                                    // unrotated bitmap is kept.
                                    if (PrinterManager.getInstance().getDefaultPrinter().getMachineType().equals(Printer.PrinterTypeID.kReplicatorZ18.toString())) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(-90);
                                        latestCameraBitmap = Bitmap.createBitmap(latestCameraBitmap, 0, 0, latestCameraBitmap.getWidth(), latestCameraBitmap.getHeight(), matrix, true);
                                    }
                                } catch (OutOfMemoryError ex) {
                                    Log.e(TAG, "Out of memory error converting image to z18");
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error trying to convert image for z18");
                                }

                                PrinterClient.this.latestCameraBitmap = latestCameraBitmap;
                                callback.onCompleted(null, latestCameraBitmap);

                            } else if (format == 2) {
                                // Format 2 is passed directly to BitmapFactory, so it must already
                                // be in an encoded image format the platform can decode. It then
                                // gets the same rotation rule as format 1.
                                Bitmap latestCameraBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                //If z18, need to rotate
                                try {
                                    if (PrinterManager.getInstance().getDefaultPrinter().getMachineType().equals(Printer.PrinterTypeID.kReplicatorZ18.toString())) {

                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(-90);
                                        latestCameraBitmap = Bitmap.createBitmap(latestCameraBitmap, 0, 0, latestCameraBitmap.getWidth(), latestCameraBitmap.getHeight(), matrix, true);
                                    }
                                } catch (OutOfMemoryError ex) {
                                    Log.e(TAG, "Out of memory error converting image to z18");
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error trying to convert image for z18");
                                }

                                PrinterClient.this.latestCameraBitmap = latestCameraBitmap;
                                callback.onCompleted(null, latestCameraBitmap);
                            } else {
                                Log.e(TAG, "CAMERA IMAGE FORMAT " + format + " NOT SUPPORTED YET");
                            }
                        } catch (IOException e1) {
                            callback.onCompleted(e1, null);
                        }
                    }
                });
            }
        });
    }

    // Saves the job ID of a slice print
    public void saveJobIDForPrint(long jobID)
    {
        //Did completed Now stop listening for job id
        setFetchJobIDForSlice(false);
        // Stores the id in default SharedPreferences under "PREF_KEY_JOB_ID". apply() writes to
        // disk asynchronously, but the new value can be read from memory at once.
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor settingEditor = setting.edit();
        settingEditor.putLong("PREF_KEY_JOB_ID", jobID);
        settingEditor.apply();
    }

    /**
     * The listener is checked again inside the posted runnable because it can be replaced or
     * cleared with setPrinterClientListener before the main thread runs the post.
     */
    private void handleException(final Exception e) {
        if (printerClientListener != null) { new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (printerClientListener != null) {
                    printerClientListener.onException(e);
                }
            } });
        }
    }

    public Printer getPrinter() {
        return printer;
    }

    public void setPrinterClientListener(PrinterClientListener printerClientListener) {
        this.printerClientListener = printerClientListener;
    }

    private void connectToPrinterViaReflector(Printer printer) {
        // Asks the authenticator to set up a relay call for the printer's serial number. A failure
        // resets started and is reported to the listener.
        authenticator.callPrinterWithSerialNumber(printer.getSerialNumber(), new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception ex, JsonObject result) {
                if(ex != null) {
                    Log.e(TAG, "callPrinterWithSerialNumber - "+ex);
                    started = false;
                    handleException(ex);
                    return;
                }
                // Expects a top-level "call" object whose "relay" value is "host:port", plus "id"
                // and "client_code". For example, "host:5000" splits into the host and port 5000,
                // and the connection starts only when all four values are usable.
                LinkedTreeMap parsedResult = new com.google.gson.Gson().fromJson(result, new TypeToken<LinkedTreeMap<String, Object>>(){}.getType());
                LinkedTreeMap callMap = (LinkedTreeMap)parsedResult.get("call");
                if(callMap != null) {
                    String relay = (String) callMap.get("relay");
                    if(relay != null) {
                        String relayParts[] = relay.split(":");
                        if(relayParts.length == 2) {
                            relayIPAddress = relayParts[0];
                            relayPort = Integer.parseInt(relayParts[1]);
                            callId = (String) callMap.get("id");
                            clientCode = (String) callMap.get("client_code");

                            if(relayIPAddress != null && relayPort > 0 && callId != null && clientCode != null){
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectToBot(true);
                                    }
                                }).start();
                            }

                        }
                    }
                }else{
                    // With no "call" object, the latest notification becomes a plain
                    // PrinterNotification flagged as a connection error. The status broadcast then
                    // lets receivers show it.
                    Log.e(TAG, "callPrinterWithSerialNumber - json error>"+result);
                    started = false;
                    //Set state to be a connection error
                    latestPrinterNotification = new PrinterNotification();
                    latestPrinterNotification.setIsConnectionError(true);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.quadanor.api.BROADCAST_PRINTER_STATUS_UPDATE"));
                }
            }
        });

    }

    /**
     * Chooses the route from the latest notification. When a process is running, the command goes
     * to process_method; otherwise the command name is sent as the method itself. Before any
     * notification has arrived, commands always go directly.
     */
    private void sendDirectlyOrViaProcess(String methodName, LinkedTreeMap<String, Object> params) {
        if (latestPrinterNotification != null && latestPrinterNotification.hasCurrentProcess()) {
            sendViaProcess(methodName, params);
        } else {
            sendMethod(methodName, params);
        }
    }

    /**
     * Adds the command name to the caller's params map itself, not to a copy. For example,
     * load_filament becomes a process_method call with params {tool_index: 0,
     * temperature_settings: null, method: "load_filament"}.
     */
    private void sendViaProcess(String methodName, LinkedTreeMap<String, Object> params) {
        params.put("method", methodName);
        sendMethod("process_method", params);
    }
}
