package com.mixpanel.android.a;

import static org.junit.Assert.assertEquals;

import com.mixpanel.android.a.d.d;

import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class b_2Test {
    private static class Ping extends FramedataImpl1 implements d {
        Ping(byte[] payload) throws Exception {
            super(Framedata.Opcode.PING);
            setFin(true);
            setPayload(ByteBuffer.wrap(payload));
        }
    }

    private static class Socket implements a_2 {
        final InetSocketAddress local;
        d sent;

        Socket(InetSocketAddress local) {
            this.local = local;
        }

        @Override
        public InetSocketAddress a() {
            return local;
        }

        @Override
        public void a(d frame) {
            sent = frame;
        }
    }

    private final b_2 listener = new b_2() {
    };

    @Test
    public void answersPingWithPongOfSamePayload() throws Exception {
        Socket socket = new Socket(null);
        listener.b(socket, new Ping(new byte[] {4, 2}));
        assertEquals(Framedata.Opcode.PONG, socket.sent.getOpcode());
        assertEquals(ByteBuffer.wrap(new byte[] {4, 2}), socket.sent.getPayloadData());
    }

    @Test
    public void policyNamesTheSocketPort() throws Exception {
        String policy = listener.a(new Socket(new InetSocketAddress("127.0.0.1", 8123)));
        assertEquals("<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"8123\" /></cross-domain-policy>\0", policy);
    }
}
