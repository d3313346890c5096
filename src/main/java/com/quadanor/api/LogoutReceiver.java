/*
 * On broadcast, cancels pending client requests, logs out the session, then opens the login
 * activity as a fresh task.
 */
package com.quadanor.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LogoutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Throws ClassCastException unless the Application class implements LogoutProvider.
        LogoutProvider provider = (LogoutProvider) context.getApplicationContext();
        provider.getAccountStore().cancelRequests();
        provider.getSessionCache().logout();
        Intent loginIntent = new Intent(context, provider.getLoginActivity());
        // NEW_TASK allows starting from a receiver context, and CLEAR_TASK drops the back stack so
        // signed-in screens are gone.
        loginIntent.addFlags(  Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        context.startActivity(loginIntent);
    }
}
