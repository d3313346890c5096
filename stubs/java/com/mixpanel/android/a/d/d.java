// Stand-in for the obfuscated Java-WebSocket Framedata of Mixpanel's copy; a frame is an
// org.java_websocket.framing.Framedata.
package com.mixpanel.android.a.d;

import org.java_websocket.framing.Framedata;

public interface d extends Framedata {
    /** Opcode; callers name only PONG. */
    enum a_2 {
        PONG
    }
}
