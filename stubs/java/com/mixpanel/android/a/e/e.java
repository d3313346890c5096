// Stand-in for the obfuscated Java-WebSocket HandshakeImpl1Server of Mixpanel's copy; hands on to
// org.java_websocket.handshake.HandshakeImpl1Server.
package com.mixpanel.android.a.e;

import org.java_websocket.handshake.HandshakeImpl1Server;

public class e extends HandshakeImpl1Server implements i {
}
