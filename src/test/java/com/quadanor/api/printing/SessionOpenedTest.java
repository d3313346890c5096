/*
 * Calls each client's SessionHandler.sessionOpened directly on a DummySession whose handler
 * records each message sent, and checks that exactly one request goes out: authenticate for
 * PrinterClient, and authorize for EncryptedPrinterClient in kAuthorize mode. The session passed
 * in is the only one the client can write to, which is the case described in the class comment.
 */
package com.quadanor.api.printing;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MINA fires sessionOpened before the connecting thread has stored the session, so the first
 * request must go out on the session the event carries.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionOpenedTest {

    private Context context;
    private PrinterManager manager;
    private Printer printer;
    private DummySession session;
    /**
     * Filled from messageSent; the assertions right after sessionOpened rely on it being filled by
     * the time that call returns.
     */
    private final List<Object> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        manager = TestPrinterManagers.fresh(context);
        printer = new Printer();
        printer.setIpAddress("127.0.0.1");
        printer.setSerialNumber("SN1");
        printer.setApiVersion("1.8.0");
        session = new DummySession();
        session.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageSent(IoSession ioSession, Object message) {
                sent.add(message);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestPrinterManagers.clear();
    }

    @Test
    public void printerClientSendsAuthenticateWhenSessionOpens() {
        PrinterClient client = new PrinterClient(context, manager, printer, null);

        // SessionHandler is an inner class, so it is created on this client and works with this
        // client's state.
        client.new SessionHandler().sessionOpened(session);

        assertEquals(1, sent.size());
        Map<?, ?> request = (Map<?, ?>) sent.get(0);
        assertEquals("authenticate", request.get("method"));
        // The id must be an Integer 123 here, and a Long below; assertEquals on objects fails when
        // the boxed types differ.
        assertEquals(123, request.get("id"));
    }

    @Test
    public void encryptedClientSendsAuthorizeWhenSessionOpens() throws Exception {
        EncryptedPrinterClient client = new EncryptedPrinterClient(context, printer, "user", "token",
                EncryptedPrinterClient.SessionValidation.kAuthorize);
        // Every callback is empty; only the request that was sent is checked.
        client.setListener(new EncryptedPrinterClient.AuthenticationClientListener() {
            public void onConnected() { }
            public void onDisconnected() { }
            public void onTokenReceived(String oneTimeToken) { }
            public void onException(Exception exception) { }
            public void onUnknownMessageReceived(Object message) { }
            public void onJSONRPCErrorReceived(int errorCode) { }
            public void onSystemNotificationReceived(PrinterSystemNotification notification) { }
            public void onStateNotificationReceived(PrinterStateNotification notification) { }
        });

        client.new SessionHandler().sessionOpened(session);

        assertEquals(1, sent.size());
        Map<?, ?> request = (Map<?, ?>) sent.get(0);
        assertEquals("authorize", request.get("method"));
        // The authorize request's id is compared as a Long.
        assertEquals(65546L, request.get("id"));
    }
}
