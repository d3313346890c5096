/*
 * Shows one printer's image, name, type and address and, when the use button is pressed,
 * authorizes the signed-in user with that printer. The printer is read from the launching intent
 * or the saved state under "EXTRA_PRINTER" and is then exchanged for the app printer list's
 * matching entry. Printers flagged isApi17AndBelow go through a PrinterAuthenticator; all others
 * go through an EncryptedPrinterClient, which is published to PrinterManager while it is
 * connected. On success the printer becomes the default, is saved with PrinterRegistry, and the
 * screen finishes with RESULT_OK. On failure a toast appears and the use button returns, and
 * onPause cancels whichever attempt is running.
 */
package com.quadanor.mobile.activity.printing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.http.ConnectionFailedException;
import com.quadanor.api.UserManager;
import com.quadanor.api.printing.EncryptedPrinterClient;
import com.quadanor.api.printing.EncryptedPrinterClient.AuthenticationClientListener;
import com.quadanor.api.printing.EncryptedPrinterClient.SessionValidation;
import com.quadanor.api.printing.PrinterAuthenticator;
import com.quadanor.api.printing.PrinterAuthenticator.PrinterAuthenticatorListener;
import com.quadanor.api.printing.PrinterClient;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterNotification;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.mobile.QuadaNorMobileApp;
import com.quadanor.mobile.PrinterRegistry;
import com.quadanor.mobile.R;
import com.quadanor.mobile.activity.BaseActivity;

/**
 *
 *  Confirms the connection to a printer and authorizes
 *  the user with it.
 *
 */
public class ConfirmConnectionActivity extends BaseActivity {

    private static final String LOG_TAG = ConfirmConnectionActivity.class.getSimpleName();
    private Printer printer;
    private ImageView printerImage;
    private TextView nameView;
    private TextView typeView;
    private TextView ipView;
    private TextView messageView;
    private Button usePrinterButton;
    /**
     * Legacy attempt in progress; it is set by authenticateLegacy and set back to null on success,
     * on failure and in cancelAuthentication, so a non-null value means an attempt may still be
     * running.
     */
    private PrinterAuthenticator authenticator;
    /**
     * Encrypted session for the current attempt; it is published to PrinterManager on connect and
     * cleared on disconnect or in cancelAuthentication.
     */
    private EncryptedPrinterClient encryptedClient;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras;
        // On first launch the printer comes from the intent extras; after recreation it comes from
        // the bundle written by onSaveInstanceState under the same key.
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
        }
        else {
            extras = savedInstanceState;
        }
        printer = extras.getParcelable("EXTRA_PRINTER");
        // The parcelled copy is replaced by whatever entry the app's printer list matches to it,
        // and later token and default-printer changes are made on that returned object.
        printer = ((QuadaNorMobileApp)getApplication()).getPrinterList().getMatchingPrinter(printer);

        this.prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_confirm_connection_rep);

        // Initialize the toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The empty title leaves the toolbar with just the up arrow, since the printer's name and
        // type are shown in the body.
        getSupportActionBar().setTitle("");

        //load in image for printer
        if (printer != null) {
            printerImage = (ImageView) findViewById(R.id.printer_image_view);
            // Chooses the large illustration by machine type: Mini and Mini 2 share one image, and
            // any type not listed leaves the image view unchanged.
            switch (printer.getMachineTypeById()) {
                case kReplicator:
                    printerImage.setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_auth_large_rep5));
                    break;
                case kReplicatorMini:
                case kReplicatorMini2:
                    printerImage.setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_auth_large_mini));
                    break;
                case kReplicatorZ18:
                    printerImage.setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_auth_large_z18));
                    break;
            }
        }
        messageView = (TextView) findViewById(R.id.printer_message);
        nameView = (TextView) findViewById(R.id.printer_name);
        typeView = (TextView) findViewById(R.id.printer_type);
        ipView = (TextView) findViewById(R.id.printer_ip);
        usePrinterButton = (Button) findViewById(R.id.use_printer_button);

        usePrinterButton.setOnClickListener(useButtonClickListener);

        // Mini and Mini 2 get the mini connection graphic and mini texts; every other type, Z18
        // included, uses the Replicator type and authentication texts.
        if (printer.getMachineType().equals(Printer.PrinterTypeID.kReplicatorMini.toString())
                || printer.getMachineType().equals(Printer.PrinterTypeID.kReplicatorMini2.toString()))
        {
            ((ImageView)findViewById(R.id.imageView)).setImageResource(R.drawable.graphic_connection_mini);
            typeView.setText(R.string.quadanor_replicator_mini);
            messageView.setText(R.string.authentication_active_mini);
        }
        else
        {
            typeView.setText(R.string.quadanor_replicator);
            messageView.setText(R.string.authentication_active);
        }

        nameView.setText(printer.getMachineName());
        ipView.setText(printer.getIpAddress());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the key onCreate reads, so a recreated screen restores the same printer.
        outState.putParcelable("EXTRA_PRINTER", printer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen abandons any running attempt and restores the button, so on return
        // the user must press use again to re-authorize.
        cancelAuthentication();
        showUseButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private OnClickListener useButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {

            // Both the pre-auth content and the button are hidden while an attempt runs;
            // showUseButton brings them back on failure or pause.
            final RelativeLayout preAuthLayout = (RelativeLayout) findViewById(R.id.printer_preauth_layout);
            preAuthLayout.setVisibility(View.INVISIBLE);
            usePrinterButton.setVisibility(View.INVISIBLE);
            startAuthentication(printer);
        }
    };

    /** The pre-auth layout and the use button come back, so authorization can be started again. */
    private void showUseButton() {
        findViewById(R.id.printer_preauth_layout).setVisibility(View.VISIBLE);
        usePrinterButton.setVisibility(View.VISIBLE);
    }

    private void startAuthentication(Printer printer) {

        // Example: a printer flagged isApi17AndBelow goes to authenticateLegacy; every other
        // printer opens an encrypted session instead.
        if (printer.isApi17AndBelow()) {
            authenticateLegacy();
        }
        else {
            authenticateEncrypted();
        }
    }

    private void authenticateLegacy() {

        // Any earlier legacy attempt is cancelled before its replacement is created and assigned
        // to the field.
        if (authenticator != null) {
            authenticator.cancel();
        }

        final UserManager userManager = ((QuadaNorMobileApp) getApplication()).getUserManager();

        // The signed-in user's name and access token are handed to the authenticator for this
        // printer.
        authenticator = new PrinterAuthenticator(this, printer, userManager.getUserName(), userManager.getAccessToken());
        authenticator.setListener(new PrinterAuthenticatorListener() {
            @Override
            public void onAuthenticationStarted() {
                Log.d(LOG_TAG, "FCGI Auth started");
                Toast.makeText(ConfirmConnectionActivity.this, R.string.authentication_request_sent, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationSucceeded(String containerId) {
                Log.i(LOG_TAG, "succeeded! " + containerId);
                // Clearing the field here means a later onPause finds nothing to cancel for an
                // attempt that has already ended.
                authenticator = null;
                ((QuadaNorMobileApp) getApplication()).getPrinterList().setDefaultPrinter(printer);
                PrinterRegistry.saveAuthorizedPrinter(printer);
                Toast.makeText(ConfirmConnectionActivity.this, R.string.authentication_succeeded, Toast.LENGTH_LONG).show();
                ConfirmConnectionActivity.this.setResult(Activity.RESULT_OK);
                ConfirmConnectionActivity.this.finish();
            }

            @Override
            public void onAuthenticationFailed(Exception error) {
                Log.w(LOG_TAG, "onAuthenticationFailed " + error);
                authenticator = null;
                Toast.makeText(ConfirmConnectionActivity.this, R.string.authentication_failed_short, Toast.LENGTH_LONG).show();
                // Only a connection failure replaces the on-screen message; other errors keep the
                // current authentication text and just show the toast.
                if (error instanceof ConnectionFailedException) {
                    messageView.setText(R.string.authentication_failed);
                }
                showUseButton();
            }
        });

        authenticator.startAuthorizationProcess();
    }

    private void authenticateEncrypted() {

        // Kick off the encrypted printer client to authenticate the user.
        final UserManager userManager = ((QuadaNorMobileApp) getApplication()).getUserManager();
        // Each press builds a new client with the user's name and token, in kAuthorize
        // session-validation mode.
        encryptedClient = new EncryptedPrinterClient(this, printer, userManager.getUserName(), userManager.getAccessToken(), SessionValidation.kAuthorize);

        encryptedClient.setListener(new AuthenticationClientListener() {

            @Override
            public void onConnected() {
                Log.d(LOG_TAG, "Encrypted session connected");
                // While the session is connected, the client is shared through PrinterManager so
                // other code works on the same encrypted session.
                PrinterManager.getInstance().setEncryptedPrinterClient(encryptedClient);
            }

            @Override
            public void onDisconnected() {
                Log.d(LOG_TAG, "Encrypted session disconnected");
                // The null check makes a repeated disconnect do nothing once the field has been
                // cleared.
                if (encryptedClient != null) {
                    encryptedClient.setListener(null);
                    encryptedClient = null;
                    PrinterManager.getInstance().setEncryptedPrinterClient(null);
                }
            }

            @Override
            public void onException(Exception exception) {
                Log.w(LOG_TAG, "Encrypted authorization failed " + exception);
                // Reported from the session's thread; the failure text and the use button come
                // back so the user can try again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ConfirmConnectionActivity.this, R.string.authentication_failed_short, Toast.LENGTH_LONG).show();
                        messageView.setText(R.string.authentication_failed);
                        showUseButton();
                    }
                });
            }

            @Override
            public void onTokenReceived(String token) {
                Log.d(LOG_TAG, "OTT recieved by " + LOG_TAG + ": " + token);

                // The same token is given to both setters before the printer is made default and
                // saved, so the saved record carries it.
                printer.setOneTimeToken(token);
                printer.setBirdwingCode(token);

                ((QuadaNorMobileApp) getApplication()).getPrinterList().setDefaultPrinter(printer);
                PrinterRegistry.saveAuthorizedPrinter(printer);
                Toast.makeText(ConfirmConnectionActivity.this, R.string.authentication_succeeded, Toast.LENGTH_LONG).show();
                ConfirmConnectionActivity.this.setResult(Activity.RESULT_OK);
                ConfirmConnectionActivity.this.finish();

            }

            @Override
            public void onUnknownMessageReceived(Object data) {

            }

            @Override
            public void onStateNotificationReceived(
                    PrinterStateNotification notification) {


            }

            @Override
            public void onJSONRPCErrorReceived(int code) {

                // Error code 27 marks the printer's latest notification, if there is one, as
                // unauthenticated and prompts status listeners to refresh.
                if (code == 27)
                {
                    //notify the UI to update that we lost our ability to auth the printer
                    PrinterClient printerClient = PrinterManager.getInstance().getPrinterClient();
                    PrinterNotification notification = printerClient == null ? null : printerClient.getLatestPrinterNotification();
                    if (notification != null) {
                        notification.setAuthenticatedState(false);
                    }

                    //notify the status screen
                    final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                    Intent statusIntent = new Intent("com.quadanor.api.BROADCAST_PRINTER_STATUS_UPDATE");
                    broadcastManager.sendBroadcast(statusIntent);
                }
                // The printer answered the authorization with an error, which ends the session.
                onException(new Exception("JSON-RPC error " + code));
            }

            @Override
            public void onSystemNotificationReceived(
                    PrinterSystemNotification notification) {
            }
        });

        // From here on the listener above receives connect, token, error and disconnect callbacks
        // for this session.
        encryptedClient.start();
    }

    /**
     * The legacy authenticator is cancelled; the encrypted client is detached from this screen and
     * cleared as the shared client, as on its disconnect, so a session still open closes without
     * reporting back.
     */
    private void cancelAuthentication() {
        if (authenticator != null) {
            authenticator.cancel();
        }
        authenticator = null;
        if (encryptedClient != null) {
            encryptedClient.setListener(null);
            PrinterManager.getInstance().setEncryptedPrinterClient(null);
        }
        encryptedClient = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Returning true without adding items gives this screen an options menu with nothing in
        // it.
        return true;
    }

    @Override
    public String getScreenTitle() {
        // Constant name this screen reports through getScreenTitle.
        return "ConfirmConnection";
    }
}
