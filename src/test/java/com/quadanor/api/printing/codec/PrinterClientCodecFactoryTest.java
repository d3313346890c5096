/*
 * Exercises the printer connection codecs against a DummySession with no socket. The stream
 * decoder of PrinterClientCodecFactory gets JSON-RPC text fed in arbitrary chunks. The handshake
 * decoder of JSONCodecFactory gets back-to-back replies, and both encoders get a message with
 * non-ASCII text. Decoded messages collect in a list through a ProtocolDecoderOutput. Camera
 * frames are checked on the EncryptedPrinterClient that setUp installs in a fresh PrinterManager
 * singleton, which tearDown clears again. Split points come from String lengths, which equal byte
 * offsets only because every split message here is ASCII.
 */
package com.quadanor.api.printing.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.gson.internal.LinkedTreeMap;
import com.quadanor.api.printing.EncryptedPrinterClient;
import com.quadanor.api.printing.PrinterManager;
import com.quadanor.api.printing.TestPrinterManagers;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterStatusResult;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.api.printing.model.RPCResponseHolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterClientCodecFactoryTest {

    /**
     * System notification with a null current_process, one extruder present and a temperature of
     * 210.5. The first test expects it to read as idle, with a toolhead and that temperature.
     */
    private static final String SYSTEM = "{\"jsonrpc\":\"2.0\",\"method\":\"system_notification\",\"params\":{\"info\":"
            + "{\"machine_name\":\"Bot\",\"api_version\":\"1.8.0\",\"current_process\":null,"
            + "\"toolheads\":{\"extruder\":[{\"index\":0,\"tool_present\":1,\"current_temperature\":210.5}]}}}}";
    /**
     * State notification for process 7 in its printing step; progress 42 is sent but not asserted.
     */
    private static final String STATE = "{\"jsonrpc\":\"2.0\",\"method\":\"state_notification\",\"params\":{\"info\":"
            + "{\"current_process\":{\"id\":7,\"name\":\"PrintProcess\",\"step\":\"printing\",\"progress\":42}}}}";
    /**
     * Camera frame announcement with empty params; in the stream it is followed by a 16-byte
     * header and the JPEG bytes.
     */
    private static final String CAMERA = "{\"jsonrpc\":\"2.0\",\"method\":\"camera_frame\",\"params\":{}}";
    /**
     * Reply with id 65535 and a null result, placed last so the tests can see the decoder got past
     * everything before it.
     */
    private static final String REPLY = "{\"id\":65535,\"jsonrpc\":\"2.0\",\"result\":null}";

    private DummySession session;
    /**
     * Every message the decoder emits across all decode calls of one test, in emission order.
     */
    private List<Object> decoded;
    private ProtocolDecoderOutput out;
    /**
     * The client the manager hands camera frames to; the first test reads its latest bitmap.
     */
    private EncryptedPrinterClient activeClient;

    @Before
    public void setUp() throws Exception {
        // The codec hands camera frames to the active client of the process-wide manager.
        PrinterManager manager = TestPrinterManagers.fresh(RuntimeEnvironment.getApplication());
        Printer printer = new Printer();
        printer.setIpAddress("127.0.0.1");
        activeClient = new EncryptedPrinterClient(RuntimeEnvironment.getApplication(), printer, "user", "token",
                EncryptedPrinterClient.SessionValidation.kAuthorize);
        // Set before any decode call, because the camera frame is delivered to this client while
        // decoding.
        manager.setEncryptedPrinterClient(activeClient);
        manager.setIsUsingEncryptedClient(true);

        session = new DummySession();
        // A stream transport: the decoder keeps what it has not consumed for the next read.
        session.setTransportMetadata(new DefaultTransportMetadata("mina", "dummy", false, true,
                SocketAddress.class, IoSessionConfig.class, Object.class));
        decoded = new ArrayList<>();
        // Collects decoded messages instead of passing them down a filter chain; flush does
        // nothing because the tests read the list directly.
        out = new ProtocolDecoderOutput() {
            @Override
            public void write(Object message) {
                decoded.add(message);
            }

            @Override
            public void flush(IoFilter.NextFilter nextFilter, IoSession ioSession) {
            }
        };
    }

    @After
    public void tearDown() throws Exception {
        // Drops the singleton so the next test does not inherit this test's active client.
        TestPrinterManagers.clear();
    }

    @Test
    public void decodesBackToBackFramesNotificationsAndCameraFrame() throws Exception {
        // A 4 by 3 JPEG; its size is checked on the active client at the end of the test.
        byte[] jpeg = jpeg(4, 3);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(SYSTEM.getBytes(StandardCharsets.UTF_8));
        stream.write(STATE.getBytes(StandardCharsets.UTF_8));
        stream.write(CAMERA.getBytes(StandardCharsets.UTF_8));
        IoBuffer header = IoBuffer.allocate(16);
        // The first int is the frame length counting the 16 header bytes themselves, so 16 plus
        // the JPEG length.
        header.putInt(16 + jpeg.length).putInt(4).putInt(3).putInt(2).flip();
        stream.write(header.array(), 0, 16);
        stream.write(jpeg);
        stream.write(REPLY.getBytes(StandardCharsets.UTF_8));
        byte[] bytes = stream.toByteArray();

        // Split the stream in the middle of the state notification and inside the image.
        ProtocolDecoder decoder = new PrinterClientCodecFactory().getDecoder(session);
        // With ASCII text this cuts 30 bytes into the state notification, so the first read ends
        // with one whole frame and part of another.
        int first = SYSTEM.length() + 30;
        // This lands 20 bytes past the camera announcement: the whole 16-byte header plus the
        // first 4 JPEG bytes, so the second read ends inside the image.
        int second = SYSTEM.length() + STATE.length() + CAMERA.length() + 20;
        decoder.decode(session, IoBuffer.wrap(bytes, 0, first), out);
        decoder.decode(session, IoBuffer.wrap(bytes, first, second - first), out);
        decoder.decode(session, IoBuffer.wrap(bytes, second, bytes.length - second), out);

        // Only three messages come out, because the camera frame is not written to the output but
        // delivered to the active client.
        assertEquals(3, decoded.size());
        RPCResponseHolder system = (RPCResponseHolder) decoded.get(0);
        PrinterSystemNotification systemNotification = (PrinterSystemNotification) system.printerResponse;
        assertEquals("Bot", systemNotification.machineName);
        assertEquals(Printer.PrinterStatus.kIdle, systemNotification.getPrinterStatus());
        assertTrue(systemNotification.isToolheadPresent());
        assertEquals(210.5f, systemNotification.getTemperature(), 0.001f);

        RPCResponseHolder state = (RPCResponseHolder) decoded.get(1);
        PrinterStateNotification stateNotification = (PrinterStateNotification) state.printerResponse;
        assertEquals(Printer.PrinterStatus.kPrinting, stateNotification.getPrinterStatus());
        assertEquals(Printer.ProcessStep.kStepPrinting, stateNotification.getProcessStep());
        assertEquals(7, stateNotification.getCurrentProcess().id);

        // The reply after the image shows the decoder consumed exactly the header's length of
        // binary data before resuming JSON.
        assertEquals(65535, ((RPCResponseHolder) decoded.get(2)).id);

        Bitmap frame = activeClient.getLatestCameraBitmap();
        assertNotNull(frame);
        assertEquals(4, frame.getWidth());
        assertEquals(3, frame.getHeight());
    }

    @Test
    public void malformedFrameDoesNotStopLaterFrames() throws Exception {
        // Valid JSON whose string id cannot be read as a numeric id, so decoding this frame fails.
        String bad = "{\"id\":\"not a number\",\"jsonrpc\":\"2.0\",\"result\":{}}";
        byte[] bytes = (bad + SYSTEM + bad + SYSTEM).getBytes(StandardCharsets.UTF_8);

        // The first bad frame comes in one read, the second is split over two.
        ProtocolDecoder decoder = new PrinterClientCodecFactory().getDecoder(session);
        // first covers the whole first bad frame plus 10 bytes of the following system
        // notification; second stops 10 bytes into the second bad frame.
        int first = bad.length() + 10;
        int second = bad.length() + SYSTEM.length() + 10;
        decoder.decode(session, IoBuffer.wrap(bytes, 0, first), out);
        decoder.decode(session, IoBuffer.wrap(bytes, first, second - first), out);
        decoder.decode(session, IoBuffer.wrap(bytes, second, bytes.length - second), out);

        // Each bad frame yields nothing and decoding goes on, so only the two system notifications
        // remain.
        assertEquals(2, decoded.size());
        assertTrue(((RPCResponseHolder) decoded.get(1)).printerResponse instanceof PrinterSystemNotification);
    }

    @Test
    public void braceInAStringValueDoesNotFrameTheMessage() throws Exception {
        // The machine name is: Bot "}
        String system = SYSTEM.replace("\"Bot\"", "\"Bot \\\"}\"");
        byte[] bytes = (system + REPLY).getBytes(StandardCharsets.UTF_8);
        // Splits right after the backslash, so the escaped quote starts the second read. The
        // decoder must carry the escape across reads, or that quote would end the string and the
        // following brace would close the frame early.
        int split = system.indexOf('\\') + 1;

        ProtocolDecoder decoder = new PrinterClientCodecFactory().getDecoder(session);
        decoder.decode(session, IoBuffer.wrap(bytes, 0, split), out);
        decoder.decode(session, IoBuffer.wrap(bytes, split, bytes.length - split), out);

        // Two messages show the brace inside the name did not end the first frame, and the reply
        // after it was framed on its own.
        assertEquals(2, decoded.size());
        RPCResponseHolder holder = (RPCResponseHolder) decoded.get(0);
        assertEquals("Bot \"}", ((PrinterSystemNotification) holder.printerResponse).machineName);
        assertEquals(65535, ((RPCResponseHolder) decoded.get(1)).id);
    }

    @Test
    public void handshakeDecoderWaitsForASplitReplyAndSeparatesTwoReplies() throws Exception {
        // The name holds an unmatched opening brace, so brace counting that did not skip strings
        // would never close the frame.
        String reply = "{\"id\":0,\"jsonrpc\":\"2.0\",\"result\":{\"machine_name\":\"Bot {\"}}";
        byte[] bytes = (reply + reply + reply).getBytes(StandardCharsets.UTF_8);

        ProtocolDecoder decoder = new JSONCodecFactory<>(PrinterStatusResult.class).getDecoder(session);
        // The first 20 bytes hold only part of the first reply, so nothing may be emitted yet; the
        // second read holds the rest of it plus two whole replies.
        decoder.decode(session, IoBuffer.wrap(bytes, 0, 20), out);
        decoder.decode(session, IoBuffer.wrap(bytes, 20, bytes.length - 20), out);

        assertEquals(3, decoded.size());
        for (Object result : decoded) {
            assertEquals("Bot {", ((PrinterStatusResult) result).result.getMachineName());
        }
    }

    @Test
    public void encodersWriteNonAsciiText() throws Exception {
        // The encoders use the platform charset, which is UTF-8 on Android.
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("machine_name", "Caf\u00e9 \u00e9\u00e9");
        LinkedTreeMap<String, Object> message = new LinkedTreeMap<>();
        message.put("method", "change_machine_name");
        message.put("params", params);
        String expected = "{\"method\":\"change_machine_name\",\"params\":{\"machine_name\":\"Caf\u00e9 \u00e9\u00e9\"}}";

        ProtocolCodecFactory[] factories = {
                new PrinterClientCodecFactory(), new JSONCodecFactory<>(Object.class)};
        for (ProtocolCodecFactory factory : factories) {
            final List<IoBuffer> written = new ArrayList<>();
            factory.getEncoder(session).encode(session, message, new ProtocolEncoderOutput() {
                @Override
                public void write(Object encodedMessage) {
                    written.add((IoBuffer) encodedMessage);
                }

                @Override
                public void mergeAll() {
                }

                @Override
                public WriteFuture flush() {
                    return null;
                }
            });
            // Each encoder writes the whole message as one buffer, which is read back as UTF-8 for
            // the comparison.
            assertEquals(1, written.size());
            assertEquals(expected, written.get(0).getString(StandardCharsets.UTF_8.newDecoder()));
        }
    }

    /**
     * Encodes a blank RGB image of the given size as JPEG with ImageIO, which the JVM running
     * these tests provides.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }
}
