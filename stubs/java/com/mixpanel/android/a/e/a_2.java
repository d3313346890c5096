// Stand-in for the obfuscated Java-WebSocket ClientHandshake of Mixpanel's copy; b_2 names it only
// as a type.
package com.mixpanel.android.a.e;

public interface a_2 {
}
