// Stand-in for the obfuscated Java-WebSocket ServerHandshakeBuilder of Mixpanel's copy: the
// handshake answer type b_2 returns.
package com.mixpanel.android.a.e;

public interface i {
}
