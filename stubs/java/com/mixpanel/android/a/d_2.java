// Stand-in for the obfuscated Java-WebSocket WebSocketListener of Mixpanel's copy: the callbacks
// that b_2 implements.
package com.mixpanel.android.a;

import com.mixpanel.android.a.d.d;
import com.mixpanel.android.a.e.h;
import com.mixpanel.android.a.e.i;

public interface d_2 {
    /** onWebsocketHandshakeReceivedAsServer */
    i a(a_2 conn, com.mixpanel.android.a.b.a_2 draft, com.mixpanel.android.a.e.a_2 request);

    /** onWebsocketHandshakeReceivedAsClient */
    void a(a_2 conn, com.mixpanel.android.a.e.a_2 request, h response);

    /** onWebsocketHandshakeSentAsClient */
    void a(a_2 conn, com.mixpanel.android.a.e.a_2 request);

    /** onWebsocketMessageFragment */
    void a(a_2 conn, d frame);

    /** onWebsocketPing */
    void b(a_2 conn, d frame);

    /** onWebsocketPong */
    void c(a_2 conn, d frame);

    /** getFlashPolicy */
    String a(a_2 conn) throws com.mixpanel.android.a.c.d;
}
