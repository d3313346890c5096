// Stand-in for the obfuscated Java-WebSocket WebSocket of Mixpanel's copy: the connection
// methods that b_2 calls.
package com.mixpanel.android.a;

import com.mixpanel.android.a.d.d;

import java.net.InetSocketAddress;

public interface a_2 {
    /** getLocalSocketAddress; null while unbound */
    InetSocketAddress a();

    /** sendFrame */
    void a(d frame);
}
