/*
 * Exercises the messaging layer against an in-process HTTP server and an SMS port. The server
 * records each request in a shared list and answers by path: it echoes the body, sends a 404, or
 * streams 2500 bytes with no declared length. Every call reports through a Results listener, whose
 * queue the test reads in order as "id status data message" strings. Status 1 is success, 0 a
 * reported failure such as an HTTP error or a missing text, and -1 a failed connection or send.
 * The SMS test opens a listener on port 5000 before sending, so texts addressed to that port
 * arrive there.
 */
package com.EvleRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MessagingTest {
    /** What the listener was told: id, status, data as text, message. */
    static class Results implements SmsResultListener {
        /**
         * Results arrive from the messaging code's callbacks, and the blocking queue hands them to
         * the test thread in arrival order.
         */
        final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<String>();

        public void onResult(int id, int status, byte[] data, String msg) {
            seen.add(id + " " + status + " " + (data == null ? null : new String(data)) + " " + msg);
        }

        String next() throws InterruptedException {
            // A 20 second cap turns a callback that never comes into a clear failure instead of a
            // hang until the test timeout.
            String r = seen.poll(20, TimeUnit.SECONDS);
            if (r == null) throw new AssertionError("no result");
            return r;
        }
    }

    /**
     * Written by the server's handler thread and compared whole at the end of the HTTP test, so it
     * holds every request made since the class loaded.
     */
    static final List<String> requests = new ArrayList<String>();

    static HttpServer server() throws Exception {
        // Port 0 lets the system choose a free port, which the test reads back to build the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                InputStream in = x.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1;) body.write(b);
                requests.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Content-Type")
                        + " " + x.getRequestHeaders().getFirst("X-Game") + " " + body);
                if (x.getRequestURI().getPath().equals("/missing")) {
                    // A length of -1 sends the status with no body at all.
                    x.sendResponseHeaders(404, -1);
                } else if (x.getRequestURI().getPath().equals("/long")) {
                    // A length of 0 means the size is not declared up front, so the client must
                    // read until the stream ends.
                    x.sendResponseHeaders(200, 0);
                    OutputStream out = x.getResponseBody();
                    for (int i = 0; i < 2500; i++) out.write('a' + i % 26);
                    out.close();
                } else {
                    byte[] reply = ("got " + body).getBytes("UTF-8");
                    x.sendResponseHeaders(200, reply.length);
                    x.getResponseBody().write(reply);
                }
                x.close();
            }
        });
        server.start();
        return server;
    }

    @Test(timeout = 120000)
    public void httpRequestsReachTheServerWithTheirHeadersAndBodyAndErrorsAreReported() throws Exception {
        HttpServer server = server();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Results results = new Results();
        try {
            MadCommunicator.startRequest(1, base + "/scores?game=1", "GET", null, "", new String[] {"X-Game"},
                    new String[] {"sudoku"}, 3, true, results);
            // A GET has an empty body, so the echo is "got " followed by the field separator,
            // giving two spaces.
            assertEquals("1 1 got  Success", results.next());
            MadCommunicator.startRequest(2, base + "/scores", "POST", "score=123", "", new String[] {"X-Game"},
                    new String[] {"mahjong"}, 3, true, results);
            assertEquals("2 1 got score=123 Success", results.next());
            MadCommunicator.requestBytes(3, base + "/raw", "POST", new byte[] {'o', 'k'}, results);
            assertEquals("3 1 got ok Success", results.next());
            assertEquals(Arrays.asList("GET /scores?game=1 null sudoku ",
                    "POST /scores application/x-www-form-urlencoded;charset=UTF-8 mahjong score=123",
                    "POST /raw application/x-www-form-urlencoded null ok"), requests);

            // a reply of unknown length is read in blocks to its end
            MadCommunicator.request(4, base + "/long", "GET", null, results);
            String reply = results.next();
            assertTrue(reply.startsWith("4 1 abcdefghijklmnopqrstuvwxyz"));
            // The expected length is the id, status and message framing plus exactly 2500 data
            // bytes, so a reply cut short at any block boundary fails.
            assertEquals("4 1  Success".length() + 2500, reply.length());

            MadCommunicator.request(5, base + "/missing", "GET", null, results);
            // The 404 gives status 0 with no data, and the message carries the code.
            assertEquals("5 0 null Http Error=404", results.next());
        } finally {
            server.stop(0);
        }
        // Binding and then closing leaves a port with nothing listening, so the connection fails
        // and reports status -1.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        MadCommunicator.request(6, "http://127.0.0.1:" + port + "/", "GET", null, results);
        assertTrue(results.next().startsWith("6 -1 null "));
    }

    @Test(timeout = 120000)
    public void textMessagesSentToAPortReachItsListener() throws Exception {
        Results received = new Results(), sent = new Results();
        assertTrue(MadCommunicator.openMessageConnection("sms://:5000", received));
        new SmsSender(1, "first text", "+15550100:5000", sent).start();
        assertEquals("1 1 null Success", sent.next());
        // The port listener reports id -2 and passes the received text as the message.
        assertEquals("-2 1 null first text", received.next());
        MadCommunicator.sendAsync(2, "second, a longer text", "+15550100:5000", sent);
        assertEquals("2 1 null Success", sent.next());
        assertEquals("-2 1 null second, a longer text", received.next());

        // no text: status 0 and nothing sent
        new SmsSender(3, null, "+15550100:5000", sent).start();
        assertEquals("3 0 null No SMS String", sent.next());
        // Half a second with nothing queued shows the null text never reached the port.
        assertNull(received.seen.poll(500, TimeUnit.MILLISECONDS));
        // a bad address fails the send
        new SmsSender(4, "lost", "", sent).start();
        assertTrue(sent.next().startsWith("4 -1 null "));
    }
}
