/*
 * Asks a printer at a user-given IP address for its status over TCP port 9999 on Wi‑Fi. startCheck
 * starts a thread that requests a Wi‑Fi network. When that network is available, the process is
 * bound to it and the blocking getBotDetails runs on the callback thread. getBotDetails connects
 * with Apache MINA, sends a JSON-RPC handshake and waits until the session closes. It then
 * disposes the connector and restores default routing. The session handler closes the session on
 * the first reply or error. It reports either the decoded Printer or an exception, and both kinds
 * of report are posted to the main thread for the PrinterStatusListener.
 */
package com.quadanor.api.printing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.quadanor.api.printing.codec.JSONCodecFactory;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterStatusResult;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ManualPrinterIdentifier {
    private static final String TAG = ManualPrinterIdentifier.class.getSimpleName();
    /**
     * Read on network threads when results arrive, so it must be set before startCheck for
     * callbacks to be delivered.
     */
    private PrinterStatusListener printerStatusListener;
    private Context mContext;


    public static final int DETAILS_PORT = 9999;

    /**
     * Written by the public startCheck and read later on the network callback thread, so
     * overlapping checks share it.
     */
    private String ipAddress;


    public ManualPrinterIdentifier(Context context){
        this.mContext = context;
    }

    private void startCheck(){
        // A null or empty address is reported through the listener and no thread starts. Any other
        // text is passed on, and a bad value fails later in getBotDetails.
        if(null == this.ipAddress || this.ipAddress.length() == 0){
            handleException(new Exception("no ip address"));
            return;
        }
        // The thread only issues requestNetwork, which returns at once. The real work continues in
        // the network callback.
        Thread networkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                setNetworkWifi();
            }
        });
        networkThread.start();

    }

    public void startCheck(String ipAddress){
        this.ipAddress = ipAddress;
        startCheck();

    }

    private void setNetworkWifi() {
        // On API levels below 21 nothing is requested, so no listener callback follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            manager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // To make sure that requests don't go over mobile data
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        manager.bindProcessToNetwork(network);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    try {
                        // getBotDetails reports its own failures through handleException, so
                        // anything caught here is only printed.
                        getBotDetails();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Unregistering stops later Wi‑Fi availability from repeating the check
                        // for this request.
                        manager.unregisterNetworkCallback(this);
                    }
                }
            });
        }
    }

    /**
     * Passing null removes the Wi‑Fi binding made in onAvailable. This runs after every attempt,
     * whether it succeeded or failed.
     */
    private void setDefaultNetworkState(){
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reset to default
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.bindProcessToNetwork(null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    private void getBotDetails(){
        Log.d(TAG, "getBotDetails");
        // A new connector is built for each check with a 10 second connect timeout. The JSON codec
        // encodes the outgoing map and decodes replies into PrinterStatusResult before the logging
        // filter sees them.
        NioSocketConnector connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(10000);
        connector.getFilterChain().addLast("codec",
                new ProtocolCodecFilter(new JSONCodecFactory(PrinterStatusResult.class)));
        connector.getFilterChain().addLast("logger", new LoggingFilter());

        BotDetailsSessionHandler handler = new BotDetailsSessionHandler();
        connector.setHandler(handler);
        IoSession session = null;

        connector.getSessionConfig().setReuseAddress(true);
        try {

            Log.i(TAG, "trying to connect");

            // A literal IP needs no lookup, but a host name is resolved here. awaitUninterruptibly
            // blocks until the connection succeeds or times out. getSession then throws if it
            // failed, and the catch reports that failure.
            ConnectFuture future = connector
                    .connect(new InetSocketAddress(InetAddress.getByName(ipAddress), DETAILS_PORT));
            future.awaitUninterruptibly();
            session = future.getSession();

        } catch (Exception e) {
            Log.w(TAG, "bot details Failed to connect.");
            e.printStackTrace();
            handleException(e);
        }

        // A null session means the connect failed. Otherwise this waits until the handler closes
        // the session after the reply or an error.
        if(session != null){

            session.getCloseFuture().awaitUninterruptibly();
        }
        Log.i(TAG, "broadcast session done; closing");
        // The connector is disposed and the default network restored on both success and failure
        // paths.
        connector.dispose();
        setDefaultNetworkState();
    }

    /**
     * Its callbacks run on MINA's I/O threads. Its TAG shadows the outer one so log lines carry
     * the handler's name.
     */
    private class BotDetailsSessionHandler extends IoHandlerAdapter {
        private final String TAG = BotDetailsSessionHandler.class.getSimpleName();
        private BotDetailsSessionHandler() {
            Log.i(TAG, "Session constructor");}
        @Override
        public void sessionIdle(IoSession session, IdleStatus status) {
            Log.i(TAG, "sessionIdle");
        }

        @Override
        public void sessionOpened(IoSession session) {
            Log.i(TAG, "session opened");

            // Builds a JSON-RPC 2.0 request with the method handshake, id 0 and params holding
            // username and host_version. LinkedTreeMap keeps the insertion order.
            LinkedTreeMap args = new LinkedTreeMap();
            LinkedTreeMap params = new LinkedTreeMap();
            params.put("username", "conveyor");
            params.put("host_version", "PUT_A_REAL_VERSION_HERE");
            args.put("params", params);
            args.put("jsonrpc", "2.0");
            args.put("method", "handshake");
            args.put("id", 0);

            // The request is written as soon as the session opens, and the printer's reply arrives
            // in messageReceived.
            session.write(args);
        }

        @Override
        public void sessionCreated(IoSession session) {
            Log.i(TAG, "sessionCreated");
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            Log.i(TAG, "Session closed...");
        }

        @Override
        public void messageSent(IoSession session, Object message) throws Exception {
            Log.i(TAG , "messageSent: " + message);
        }

        @Override
        public void messageReceived(IoSession session, Object message)  {
            Log.i(TAG, "message received " + message);
            // The handshake has a single reply; a printer may keep the connection open, so close it here.
            session.close(true);
            // The session is closed before the type check, so both branches end the session and
            // unblock the thread waiting in getBotDetails.
            if(!(message instanceof PrinterStatusResult)){
                Log.w(TAG , "wrong class!");
                handleException(new Exception("wrong class in response!" + message));
                return;
            }


            PrinterStatusResult statusResult = (PrinterStatusResult) message;
            // Only the result field of the reply is handed to the listener.
            handlePrinterUpdated(statusResult);

        }

        @Override
        public void exceptionCaught(IoSession session, Throwable throwable) {
            Log.w(TAG, "exception caught " + throwable);
            // Closing unblocks getBotDetails, and the error is wrapped with its cause.
            session.close(true);
            handleException(new Exception("exception caught", throwable));
        }
    }


    private void handleException(final Exception e) {
        if (printerStatusListener != null) {
            // Posting through the main Looper makes onException run on the UI thread, whatever
            // thread the failure came from.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    printerStatusListener.onException(e);
                }
            });
        }
    }

    private void handlePrinterUpdated(final PrinterStatusResult printerResult) {
        if (printerStatusListener != null) {
            // Like handleException, this posts to the main thread. The listener receives
            // printerResult.result, not the wrapper object.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    printerStatusListener.onPrinterStatusUpdated(printerResult.result);
                }
            });
        }
    }

    public PrinterStatusListener getPrinterStatusListener() {
        return printerStatusListener;
    }

    public void setPrinterStatusListener(PrinterStatusListener printerStatusListener) {
        this.printerStatusListener = printerStatusListener;
    }


    /**
     * Both methods are called on the main thread.
     */
    public interface PrinterStatusListener {
        void onPrinterStatusUpdated(Printer printer);
        void onException(Exception e);
    }

}
