/*
 * Checks PrinterDiscoverer over UDP on loopback, with the test playing the printer: it binds the
 * discovery port, receives the broadcast request and replies with REPLY. A second discoverer
 * started later must still hear of the printer found before and of one added straight to
 * LANPrintersManager, while the stopped first one hears nothing more. The main looper is idled
 * after each step so that work posted to it, including the listener calls, runs before the
 * assertions.
 */
package com.quadanor.api.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quadanor.api.printing.model.LANPrintersManager;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.standin.PrinterStandIn;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterDiscovererTest {

    /**
     * The serial SN-LAN and machine name Bot are what the assertions look for.
     */
    private static final String REPLY = "{\"iserial\":\"SN-LAN\",\"ip\":\"127.0.0.1\",\"machine_name\":\"Bot\","
            + "\"machine_type\":\"platypus\",\"pid\":5,\"api_version\":\"1.8.0\"}";

    /**
     * Each discoverer is kept, so tearDown stops it even when an assertion fails partway.
     */
    private final List<PrinterDiscoverer> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Starts the process-wide discoverer (listening on UDP 12308, broadcasting to loopback).
        TestPrinterManagers.fresh(RuntimeEnvironment.getApplication());
        // The manager is shared by the whole process, so printers from other tests are cleared
        // first.
        LANPrintersManager.getInstance().clear();
    }

    @After
    public void tearDown() throws Exception {
        for (PrinterDiscoverer discoverer : started) {
            discoverer.stop();
        }
        LANPrintersManager.getInstance().clear();
        TestPrinterManagers.clear();
    }

    @Test
    public void printerAnsweringBroadcastIsHandedOnAndReplayedToLaterDiscoverer() throws Exception {
        List<String> first = new ArrayList<>();
        List<Printer> firstPrinters = new ArrayList<>();
        PrinterDiscoverer discoverer;

        // Play the printer: answer the broadcast on UDP 12307 by replying to port 12308.
        try (DatagramSocket printerSocket = new DatagramSocket(null)) {
            // Reuse must be set before binding, which is why the socket is created unbound.
            printerSocket.setReuseAddress(true);
            printerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PrinterStandIn.DISCOVERY_PORT));
            // receive throws after 10 seconds instead of hanging when no broadcast arrives.
            printerSocket.setSoTimeout(10000);
            // The discoverer starts only once the socket is bound, so its broadcast has a
            // listener.
            discoverer = start(first, firstPrinters);
            byte[] buffer = new byte[1024];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            printerSocket.receive(request);
            assertEquals("{\"command\":\"broadcast\"}",
                    new String(buffer, 0, request.getLength(), StandardCharsets.UTF_8));
            byte[] reply = REPLY.getBytes(StandardCharsets.UTF_8);
            // The reply goes to the sender's address, but on the reply port.
            printerSocket.send(new DatagramPacket(reply, reply.length, request.getAddress(), PrinterStandIn.DISCOVERY_REPLY_PORT));
        }
        // waitFor gives up after 100 × 50 ms, about 5 seconds, without failing; the assertions
        // that follow then fail.
        waitFor(firstPrinters, 1);

        // Each printer found brings both callbacks, the one without arguments first.
        assertEquals("[found, found SN-LAN]", first.toString());
        assertEquals("Bot", firstPrinters.get(0).getMachineName());
        assertTrue(firstPrinters.get(0).isOnLAN());

        // A discoverer started later still hears of the printer, and stopping the earlier one
        // leaves the later one registered.
        List<String> second = new ArrayList<>();
        // The later discoverer is started before the first is stopped.
        PrinterDiscoverer later = start(second, new ArrayList<Printer>());
        discoverer.stop();
        Printer other = new Printer();
        other.setSerialNumber("SN-OTHER");
        other.setApiVersion("1.8.0");
        LANPrintersManager.getInstance().addPrinter(other);
        shadowOf(Looper.getMainLooper()).idle();

        // The later discoverer got SN-LAN replayed when it started, then SN-OTHER; the first list
        // is unchanged.
        assertEquals("[found, found SN-LAN, found, found SN-OTHER]", second.toString());
        assertEquals("[found, found SN-LAN]", first.toString());
        later.stop();
    }

    private PrinterDiscoverer start(final List<String> calls, final List<Printer> printers) {
        PrinterDiscoverer discoverer = new PrinterDiscoverer();
        discoverer.setPrinterDiscovererListener(new PrinterDiscoverer.PrinterDiscovererListener() {
            @Override
            public void onPrinterFound() {
                calls.add("found");
            }

            @Override
            public void onPrinterFound(Printer printer) {
                calls.add("found " + printer.getSerialNumber());
                printers.add(printer);
            }

            @Override
            public void onException(Exception e) {
                calls.add("exception " + e);
            }
        });
        discoverer.start();
        started.add(discoverer);
        shadowOf(Looper.getMainLooper()).idle();
        return discoverer;
    }

    private static void waitFor(List<Printer> printers, int count) throws InterruptedException {
        for (int i = 0; i < 100 && printers.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
