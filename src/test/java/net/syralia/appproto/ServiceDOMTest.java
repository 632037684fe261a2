/*
 * Tests ServiceDOM, the client that posts to a provider's URL with the service and provider names.
 * Two providers run the same handler on separate Jetty servers. The handler echoes a binary body,
 * answers one of two faults when the "fault" argument asks for it, and otherwise returns the
 * arguments plus the SERVICE and PROVIDER request parameters and both ports. From that a test can
 * see what ServiceDOM sent, to which server, and over which connection. ServiceDOM is built either
 * from names and a URL or from an IserviceOperation, and reset changes the service or the
 * operation between sends.
 */
package net.syralia.appproto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.syralia.util.XMLUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServiceDOMTest
{
    static Served providerA;
    static Served providerB;

    /**
     * Answers the arguments, SERVICE and PROVIDER, and the server's and client's ports; or the binary
     * body; or, for the argument "fault", a fault.
     */
    static void answer(RemoteServletSupport support)
        throws Exception
    {
        RemoteMessage msg = support.getRemoteMessage();
        HttpServletRequest request = support.getServletRequest();
        // The binary body is checked first, so a request with a body never reaches the argument
        // branches.
        if (msg.getInBody() != null) {
            msg.putOutBody(msg.getInBody());
        } else if ("errmsg".equals(msg.getInArgument("fault"))) {
            // Even with a null error message the client receives the table's "Missing Argument".
            // The return skips sendResponse because sendErrorMsg has already written the answer.
            ServiceOpErr.sendErrorMsg(support.getServletResponse(), ServiceOpErr.MISSING_ARGUMENT, null,
                                      ServiceOpErr.RUN_NO, "x is needed");
            return;
        } else if ("document".equals(msg.getInArgument("fault"))) {
            // This fault document carries only details, so the client falls back to RUN_MAYBE for
            // the run code.
            ServiceOpErr.sendErrorMsg(support.getServletResponse(), ServiceOpErr.MISSING_ARGUMENT,
                                      XMLUtil.mapInputXML("<fault><details>y</details></fault>", null));
            return;
        } else {
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();
            msg.getInArguments(names, values);
            for (int i = 0; i < names.size(); i++) {
                msg.putOutArgument(names.get(i), values.get(i));
            }
            // SERVICE and PROVIDER are read with getParameter, so ServiceDOM must send them as
            // request parameters. String.valueOf turns an absent one into the text "null".
            msg.putOutArgument("SERVICE", String.valueOf(request.getParameter("SERVICE")));
            msg.putOutArgument("PROVIDER", String.valueOf(request.getParameter("PROVIDER")));
            // The local port tells which of the two providers answered, and the remote port tells
            // which client connection was used.
            msg.putOutArgument("server", String.valueOf(request.getLocalPort()));
            msg.putOutArgument("port", String.valueOf(request.getRemotePort()));
        }
        support.sendResponse();
    }

    @BeforeAll
    static void start()
        throws Exception
    {
        providerA = Served.start(ServiceDOMTest::answer);
        providerB = Served.start(ServiceDOMTest::answer);
    }

    @AfterAll
    static void stop()
        throws Exception
    {
        providerA.close();
        providerB.close();
    }

    /**
     * Builds the operation and its provider over the given names. The provider's URL points at the
     * given server, so the operation alone decides where a request goes.
     */
    static IserviceOperation operation(String name, String provider, Served served)
    {
        IserviceProvider serviceProvider = new IserviceProvider() {
            public String getName() { return provider; }
            public String getURL() { return served.url("/ops"); }
        };
        return new IserviceOperation() {
            public IserviceProvider getServiceProvider() { return serviceProvider; }
            public String getName() { return name; }
        };
    }

    @Test
    void requestToNamedProviderAndService()
        throws Exception
    {
        ServiceDOM dom = new ServiceDOM("acme", "lookup", providerA.url("/ops"));
        dom.putOutArgument("x", "1 & 2 à 5 €");

        assertTrue(dom.sendRequest());
        assertEquals("lookup", dom.getInArgument("SERVICE"));
        assertEquals("acme", dom.getInArgument("PROVIDER"));
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        dom.getInArguments(names, values);
        // The sent argument comes first and the handler's additions follow in the order put, and
        // the first value keeps its markup and non-ASCII characters.
        assertEquals(List.of("x", "SERVICE", "PROVIDER", "server", "port"), names);
        assertEquals("1 & 2 à 5 €", values.get(0));
        String port = dom.getInArgument("port");

        dom.reset("store");
        dom.putOutArgument("y", "2");
        assertTrue(dom.sendRequest());
        assertEquals("store", dom.getInArgument("SERVICE"));
        assertEquals("2", dom.getInArgument("y"));
        // reset with a service name keeps the URL: the next request carries SERVICE "store" and
        // arrives from the same client port, so the connection was reused.
        assertEquals(port, dom.getInArgument("port"));
    }

    @Test
    void operationNamesServiceAndProvider()
        throws Exception
    {
        ServiceDOM dom = new ServiceDOM(operation("lookup", "A", providerA));
        dom.putOutArgument("x", "1");
        assertTrue(dom.sendRequest());
        assertEquals("lookup", dom.getInArgument("SERVICE"));
        assertEquals(String.valueOf(providerA.port()), dom.getInArgument("server"));

        // reset with an operation takes the other provider's URL and service name, so the next
        // send reaches providerB.
        dom.reset(operation("store", "B", providerB));
        dom.putOutArgument("x", "2");
        assertTrue(dom.sendRequest());
        assertEquals("store", dom.getInArgument("SERVICE"));
        assertEquals(String.valueOf(providerB.port()), dom.getInArgument("server"));
        assertNotEquals(String.valueOf(providerA.port()), dom.getInArgument("server"));
    }

    @Test
    void faultIsRead()
        throws Throwable
    {
        ServiceDOM dom = new ServiceDOM("acme", "lookup", providerA.url("/ops"));
        dom.putOutArgument("fault", "errmsg");

        assertFalse(dom.sendRequest());
        assertEquals(427, dom.getStatusCode());
        assertEquals("Missing Argument", dom.getErrMsg());
        assertEquals(ServiceOpErr.RUN_NO, dom.getRunCode());
        assertEquals("x is needed", dom.getDetails());
        String logged = Served.stderrOf(() -> dom.logError(4, 2));
        // The expected text joins the status code and the reason phrase with two spaces, then puts
        // the error message and the details on lines of their own.
        assertTrue(logged.contains("ServiceDOM [4/2]: ERROR: 427  " + dom.getReasonPhrase() +
                                   "\nMissing Argument\nx is needed"), logged);

        dom.reset("lookup");
        dom.putOutArgument("fault", "document");
        assertFalse(dom.sendRequest());
        assertEquals(ServiceOpErr.RUN_MAYBE, dom.getRunCode());
        assertEquals("y", dom.getDetails());
    }

    @Test
    void binaryBodyBothWays()
        throws Exception
    {
        byte[] body = {0, 1, (byte)0x80, (byte)0xff, '\r', '\n'};
        ServiceDOM dom = new ServiceDOM("acme", "lookup", providerA.url("/ops"));
        dom.putOutBody(body);

        assertTrue(dom.sendRequest());
        assertArrayEquals(body, dom.getInBody());
    }

    @Test
    void urlMustBeHttp()
    {
        // The scheme is checked when the ServiceDOM is built, so an ftp URL fails before any send.
        assertThrows(IllegalArgumentException.class, () -> new ServiceDOM("acme", "lookup", "ftp://localhost/"));
    }
}
