/*
 * Checks b_2's answer to a ping and its policy string, using a WebSocket made as a dynamic proxy.
 * The Socket handler answers only getLocalSocketAddress and sendFrame and throws
 * UnsupportedOperationException for anything else, so any other call made on the socket ends the
 * test. The anonymous subclass gives the remaining callbacks empty bodies and passes the local
 * address through from the connection.
 */
package com.mixpanel.android.a;

import static org.junit.Assert.assertEquals;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.Handshakedata;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class b_2Test {
    private static PingFrame ping(byte[] payload) {
        PingFrame frame = new PingFrame();
        frame.setFin(true);
        frame.setPayload(ByteBuffer.wrap(payload));
        return frame;
    }

    /** A WebSocket that has only a local address and keeps the frame sent last. */
    private static class Socket implements InvocationHandler {
        final InetSocketAddress local;
        Framedata sent;

        Socket(InetSocketAddress local) {
            this.local = local;
        }

        WebSocket socket() {
            // Proxy also sends hashCode, equals and toString to invoke, so those calls throw here
            // as well.
            return (WebSocket) Proxy.newProxyInstance(WebSocket.class.getClassLoader(), new Class<?>[] {WebSocket.class}, this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getLocalSocketAddress":
                    return local;
                case "sendFrame":
                    // Only the latest frame is kept; a second send replaces the first.
                    sent = (Framedata) args[0];
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }
    }

    /** b_2 with the listener's other callbacks, which it leaves to its subclasses, doing nothing. */
    private final b_2 listener = new b_2() {
        @Override
        public void onWebsocketMessage(WebSocket conn, String message) {
        }

        @Override
        public void onWebsocketMessage(WebSocket conn, ByteBuffer blob) {
        }

        @Override
        public void onWebsocketOpen(WebSocket conn, Handshakedata handshake) {
        }

        @Override
        public void onWebsocketClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onWebsocketClosing(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onWebsocketCloseInitiated(WebSocket conn, int code, String reason) {
        }

        @Override
        public void onWebsocketError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onWriteDemand(WebSocket conn) {
        }

        @Override
        public InetSocketAddress getLocalSocketAddress(WebSocket conn) {
            // Passes the call through, so the address the Socket was built with is the one the
            // listener reports.
            return conn.getLocalSocketAddress();
        }

        @Override
        public InetSocketAddress getRemoteSocketAddress(WebSocket conn) {
            return null;
        }
    };

    @Test
    public void answersPingWithPongOfSamePayload() throws Exception {
        Socket socket = new Socket(null);
        listener.onWebsocketPing(socket.socket(), ping(new byte[] {4, 2}));
        // The answer must be a PONG frame whose payload holds the ping's two bytes unchanged.
        assertEquals(Framedata.Opcode.PONG, socket.sent.getOpcode());
        assertEquals(ByteBuffer.wrap(new byte[] {4, 2}), socket.sent.getPayloadData());
    }

    @Test
    public void policyNamesTheSocketPort() throws Exception {
        String policy = listener.getFlashPolicy(new Socket(new InetSocketAddress("127.0.0.1", 8123)).socket());
        // to-ports must carry 8123 from the socket's local address, and the expected string ends
        // with a NUL character.
        assertEquals("<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"8123\" /></cross-domain-policy>\0", policy);
    }
}
