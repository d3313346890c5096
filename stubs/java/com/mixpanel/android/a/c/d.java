// Stand-in for the obfuscated Java-WebSocket InvalidHandshakeException of Mixpanel's copy; hands
// on to org.java_websocket.exceptions.InvalidHandshakeException.
package com.mixpanel.android.a.c;

import org.java_websocket.exceptions.InvalidHandshakeException;

public class d extends InvalidHandshakeException {
    public d(String message) {
        super(message);
    }
}
