/*
 * Tests RemoteMessage as a client. The EchoServlet is started once for the class, and small
 * handlers are started per test through Served. Each test puts out arguments, a binary body or its
 * own Dom document, sends, and reads the reply: arguments in order with repeats, the status code
 * and the fault fields (error message, run code, details), outgoing and incoming style sheets,
 * tracing through the app.remote.debug property, and whether a connection is kept or renewed
 * between sends.
 */
package net.syralia.appproto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.syralia.appproto.example.EchoServlet;
import net.syralia.util.XMLUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RemoteMessageTest
{
    static Served echo;

    @BeforeAll
    static void start()
        throws Exception
    {
        echo = Served.start(new EchoServlet());
    }

    @AfterAll
    static void stop()
        throws Exception
    {
        echo.close();
    }

    @Test
    void argumentsMakeTheRoundTrip()
        throws Exception
    {
        RemoteMessage msg = new RemoteMessage(echo.url("/echo"));
        // The value mixes markup characters with non-ASCII text, so escaping and character
        // encoding are both covered by the round trip.
        msg.putOutArgument("dish", "fish & chips <hot> à 5 €");
        msg.putOutArgument("city", "Lyon");
        // A repeated name is kept as a second argument, not an overwrite: getInArgument(name, 1)
        // picks the second "city", and getInArguments lists all three pairs in the order sent.
        msg.putOutArgument("city", "Paris");

        assertTrue(msg.sendRequest());
        assertEquals(200, msg.getStatusCode());
        assertEquals("fish & chips <hot> à 5 €", msg.getInArgument("dish"));
        assertEquals("Paris", msg.getInArgument("city", 1));
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        msg.getInArguments(names, values);
        assertEquals(List.of("dish", "city", "city"), names);
        assertEquals(List.of("fish & chips <hot> à 5 €", "Lyon", "Paris"), values);
    }

    @Test
    void noArgumentsGetTheFault()
        throws Exception
    {
        RemoteMessage msg = new RemoteMessage(echo.url("/echo"));

        // With no arguments the echo answers status 500 and a fault, and sendRequest reports this
        // by returning false, not by throwing.
        assertFalse(msg.sendRequest());
        assertEquals(500, msg.getStatusCode());
        assertEquals("Missing Argument", msg.getErrMsg());
        assertEquals(RemoteErr.RUN_NO, msg.getRunCode());
        assertEquals("Send at least one name=value argument.", msg.getDetails());
    }

    @Test
    void binaryBodyComesBackUnchanged()
        throws Exception
    {
        // All 256 byte values go through, so any text decoding or line-ending change of the body
        // would show. A binary reply also leaves getInXML null.
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte)i;
        }
        RemoteMessage msg = new RemoteMessage(echo.url("/echo"));
        msg.putOutBody(all);

        assertTrue(msg.sendRequest());
        assertArrayEquals(all, msg.getInBody());
        assertNull(msg.getInXML());
    }

    @Test
    void styleSheetsTransformBothWaysButNotFaults()
        throws Exception
    {
        RemoteMessage msg = new RemoteMessage(echo.url("/echo"));
        msg.putOutArgument("a", "1");
        // The first sheet runs on the outgoing document and the second on the reply, so the echo
        // sees and returns an "out" element, and the client then adds "in".
        assertTrue(msg.sendRequest(Served.appendSheet("out"), Served.appendSheet("in")));
        assertEquals("1", msg.getInArgument("a"));
        assertEquals("out", msg.getInArgument("out"));
        assertEquals("in", msg.getInArgument("in"));

        // An own document with no arguments: the echo answers a fault, read without the sheet.
        msg.reset();
        msg.putOutXML(XMLUtil.mapInputXML("<Request/>", null));
        assertFalse(msg.sendRequest(null, Served.appendSheet("in")));
        assertEquals("Missing Argument", msg.getErrMsg());
        // No "in" argument appears, because the fault is read without the incoming sheet.
        assertNull(msg.getInArgument("in"));

        msg.putOutBody(new byte[] {1});
        // An outgoing style sheet together with a binary body is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                     () -> msg.sendRequest(Served.appendSheet("out"), null));
    }

    @Test
    void faultWithoutErrmsgOrRuncodeFallsBack()
        throws Throwable
    {
        // The fault document has only details, so the client falls back: the error message takes
        // the reason phrase "Server Error", and the run code becomes RUN_MAYBE.
        try (Served served = Served.start(support -> support.sendErrorResponse(
                 XMLUtil.mapInputXML("<fault><details>disk full</details></fault>", null)))) {
            RemoteMessage msg = new RemoteMessage(served.url("/"));
            msg.putOutArgument("a", "1");

            assertFalse(msg.sendRequest());
            assertEquals(500, msg.getStatusCode());
            assertEquals("Server Error", msg.getReasonPhrase());
            assertEquals("Server Error", msg.getErrMsg());
            assertEquals(RemoteErr.RUN_MAYBE, msg.getRunCode());
            assertEquals("disk full", msg.getDetails());
            // logError(4, 2) logs through the four-argument Log.log, hence the "[4/2]" tag,
            // followed by the status line, the error message and the details on separate lines.
            String logged = Served.stderrOf(() -> msg.logError(4, 2));
            assertTrue(logged.contains("RemoteMessage [4/2]: ERROR: 500  Server Error\nServer Error\ndisk full"),
                       logged);
        }
    }

    @Test
    void debugPropertyTracesWhatIsSentAndReceived()
        throws Throwable
    {
        try {
            // "out" traces the request, "in" the received headers and body, and "all" both. "yes"
            // is neither value, so nothing is traced and no line names RemoteMessage.
            for (String debug : new String[] {"out", "in", "all", "yes"}) {
                System.setProperty("app.remote.debug", debug);
                RemoteMessage msg = new RemoteMessage(echo.url("/echo"));
                msg.putOutArgument("a", "1");
                String logged = Served.stderrOf(() -> assertTrue(msg.sendRequest()));

                boolean out = debug.equals("out") || debug.equals("all");
                boolean in = debug.equals("in") || debug.equals("all");
                assertEquals(out, logged.contains("POST /echo HTTP/1.1"), debug);
                assertEquals(in, logged.contains("Headers received:\nHTTP/1.1 200 OK"), debug);
                assertEquals(in, logged.contains("<Response><a>1</a></Response>"), debug);
                assertEquals(out || in, logged.contains("RemoteMessage"), debug);
            }
        } finally {
            // Clearing the property in finally keeps tracing from staying on for later tests when
            // an assertion fails.
            System.clearProperty("app.remote.debug");
        }
    }

    @Test
    void sendingAgainReusesOrRenewsTheConnection()
        throws Exception
    {
        // Answers the arguments and the client's port; "close" makes the server close the connection.
        try (Served served = Served.start(support -> {
                 RemoteMessage in = support.getRemoteMessage();
                 if (in.getInArgument("close") != null) {
                     support.getServletResponse().setHeader("Connection", "close");
                 }
                 // String.valueOf turns a missing "n" into the text "null", so putOutArgument
                 // never gets a null value.
                 in.putOutArgument("n", String.valueOf(in.getInArgument("n")));
                 in.putOutArgument("port", String.valueOf(support.getServletRequest().getRemotePort()));
                 support.sendResponse();
             })) {
            RemoteMessage msg = new RemoteMessage(served.url("/again"));
            msg.putOutArgument("n", "1");
            assertTrue(msg.sendRequest());
            String port = msg.getInArgument("port");
            assertTrue(msg.sendRequest());
            // The same client port on both sends shows that the connection stayed open and was
            // reused.
            assertEquals(port, msg.getInArgument("port"));

            msg.reset();
            msg.putOutArgument("close", "yes");
            assertTrue(msg.sendRequest());
            port = msg.getInArgument("port");
            assertTrue(msg.sendRequest());
            // After the server answered "Connection: close", the next send comes from another
            // port, so the client opened a new connection.
            assertNotEquals(port, msg.getInArgument("port"));

            msg.reset();
            msg.putOutArgument("n", "2");
            assertTrue(msg.sendRequest());
            // The reply's n is "2", not "1", which shows reset dropped the arguments put out
            // before it.
            assertEquals("2", msg.getInArgument("n"));
        }
    }
}
