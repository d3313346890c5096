// Stand-in for the obfuscated Java-WebSocket FramedataImpl1 of Mixpanel's copy; hands on to
// org.java_websocket.framing.FramedataImpl1.
package com.mixpanel.android.a.d;

import org.java_websocket.framing.FramedataImpl1;

public class e extends FramedataImpl1 implements d {
    /** A copy of the frame: payload, fin, opcode and mask flag. */
    public e(d frame) {
        super(frame);
    }

    /** setOptcode */
    public void a(d.a_2 opcode) {
        setOptcode(Opcode.valueOf(opcode.name()));
    }
}
