// Stand-in for the obfuscated Java-WebSocket Draft of Mixpanel's copy; b_2 names it only as a type.
package com.mixpanel.android.a.b;

public abstract class a_2 {
}
