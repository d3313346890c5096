/*
 * Implemented by the Application so LogoutReceiver can reach the client, session and login screen.
 */
package com.quadanor.api;

public interface LogoutProvider {

    public ThingiverseClient getAccountStore();
    public UserManager getSessionCache();
    public Class<?> getLoginActivity();

}
