/*
 * Tests the TCP plugin calls print, testConnection, checkConnection and sendReceive against a
 * local ServerSocket that plays the device. Each test launches the app and listens on a free
 * loopback port. serve accepts one connection on another thread. The plugin is then called through
 * AppHost, and the reply text and the bytes the socket received are compared.
 */
package com.quaretro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The printer and the payment terminal: a ServerSocket on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private ServerSocket device;
    private int port;

    @Before
    public void setUp() throws Exception {
        AppHost.launch();
        // Port 0 picks a free port; a backlog of 1 is enough because each test expects one
        // connection at a time.
        device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        port = device.getLocalPort();
    }

    /** Accepts one connection, reads until the client closes or count bytes came, then answers. */
    private CompletableFuture<byte[]> serve(int count, byte... answer) {
        // The answer goes out only after reading stops, so a client that waits for it must send
        // exactly count bytes or close its output first; the socket closes when the try block
        // ends.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = device.accept()) {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream read = new ByteArrayOutputStream();
                for (int b; read.size() < count && (b = in.read()) != -1; ) {
                    read.write(b);
                }
                socket.getOutputStream().write(answer);
                return read.toByteArray();
            } catch (Exception e) {
                // Wrapped so that get() on the future fails the test with the cause.
                throw new RuntimeException(e);
            }
        });
    }

    /** Calls TcpPrinter; returns the reply's data, or its error message. */
    private static String call(String method, String options) throws Exception {
        JSONObject reply = AppHost.callTcpPrinter("1", method, options);
        // A failed reply carries success false and an error object instead of data.
        return reply.getBoolean("success") ? reply.getJSONObject("data").toString() : reply.getJSONObject("error").getString("message");
    }

    /** Options for the device at 127.0.0.1:port. */
    private String device(String more) {
        // more must be empty or start with a comma, as data() returns.
        return "{\"host\":\"127.0.0.1\",\"port\":" + port + more + "}";
    }

    private static String data(byte[] bytes) {
        return ",\"data\":\"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"";
    }

    @Test
    public void printSendsTheBytesOrFailsAfterFourAttempts() throws Exception {
        byte[] job = {0x1b, 0x40, 'H', 'i', '\n', 0x1d, 0x56, 0x00};
        CompletableFuture<byte[]> printed = serve(Integer.MAX_VALUE);
        // A device that accepts takes the job on the first attempt.
        assertEquals("{\"success\":true,\"attempts\":1}", call("print", device(data(job))));
        assertArrayEquals(job, printed.get());
        // With the socket closed, each connect is refused, and the reply reports 4 attempts.
        device.close();
        assertTrue(call("print", device(data(job))).startsWith("Print failed after 4 attempts: "));
    }

    @Test
    public void printRejectsBadInput() throws Exception {
        // Validation order seen here: host, then data presence, then Base64 decoding, then size;
        // 256 KiB plus one byte is past the limit.
        assertEquals("Printer host is required", call("print", "{\"data\":\"eA==\"}"));
        assertEquals("Print data is required", call("print", device("")));
        assertEquals("Invalid base64 data", call("print", device(",\"data\":\"S*k=\"")));
        assertEquals("Print data out of range", call("print", device(data(new byte[256 * 1024 + 1]))));
    }

    @Test
    public void testConnectionSendsTheTestPage() throws Exception {
        CompletableFuture<byte[]> printed = serve(Integer.MAX_VALUE);
        assertEquals("{\"success\":true}", call("testConnection", device("")));
        // testConnection writes a fixed ASCII test page and closes.
        assertEquals("APOS Test Print\nPrinter connected!\n", new String(printed.get(), "US-ASCII"));
        device.close();
        assertTrue(call("testConnection", device("")).startsWith("Connection failed: "));
    }

    @Test
    public void checkConnectionTellsOnline() throws Exception {
        // serve(0) accepts and closes without reading or writing, so online only needs the connect
        // to succeed.
        serve(0);
        assertEquals("{\"online\":true}", call("checkConnection", device("")));
        device.close();
        // A closed listener refuses the connect, and the plugin replies online false instead of an
        // error.
        assertEquals("{\"online\":false}", call("checkConnection", device("")));
    }

    @Test
    public void sendReceiveReturnsTheAnswerUpToEtx() throws Exception {
        byte[] request = {0x02, 'P', 'A', 'Y', 0x03};
        // The server reads exactly the request's 5 bytes before answering, so the plugin must keep
        // the socket open to read the reply; the answer ends with one byte after 0x03.
        CompletableFuture<byte[]> received = serve(request.length, (byte) 0x16, (byte) 0x02, (byte) 'O', (byte) 'K', (byte) 0x03, (byte) 'X');
        assertEquals("{\"success\":true,\"data\":\"FgJPSwM=\"}", call("sendReceive", device(data(request))));
        assertArrayEquals(request, received.get());
    }
}
