/*
 * Tests the server side, RemoteServletSupport and ServiceOpErr, through one Jetty-served handler
 * that picks its answer by the "case" argument. Each test sends a case with a new RemoteMessage
 * and reads the status and fault fields of the reply. The cases cover the 204 answer when nothing
 * is put out, an answer through a style sheet and through a broken one, a status line with an
 * empty reason phrase, the fault for a request that is not well-formed XML, fault documents with
 * default and given statuses, and the message tables of RemoteErr and ServiceOpErr.
 */
package net.syralia.appproto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.stream.StreamSource;

import net.syralia.util.XMLUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RemoteServletSupportTest
{
    static Served served;

    /** Answers as the argument "case" says. */
    static void answer(RemoteServletSupport support)
        throws Exception
    {
        RemoteMessage msg = support.getRemoteMessage();
        HttpServletResponse response = support.getServletResponse();
        // A switch on a null String throws NullPointerException, so every request to this handler
        // must carry "case".
        switch (msg.getInArgument("case")) {
        case "empty":
            support.sendResponse();
            break;
        case "styled":
            msg.putOutArgument("a", "1");
            support.sendResponse(Served.appendSheet("styled"));
            break;
        case "broken sheet":
            msg.putOutArgument("a", "1");
            // The sheet text breaks off, so no transformer can be built from it. The client then
            // gets status 500, "Illegal XSLT Style Sheet Syntax" and RUN_NO instead of the
            // arguments.
            support.sendResponse(new StreamSource(new StringReader("<xsl:stylesheet")));
            break;
        case "document":
            support.sendErrorResponse(XMLUtil.mapInputXML("<oops><why>wü</why></oops>", null));
            break;
        case "status document":
            // The status 431 is passed with the document, so it replaces the 500 that
            // sendErrorResponse uses.
            ServiceOpErr.sendErrorMsg(response, 431, XMLUtil.mapInputXML("<oops><why>w</why></oops>", null));
            break;
        case "status":
            // The empty error message makes ServiceOpErr fill in the table's text for the code.
            // The details mix markup and non-ASCII characters to show they come back unchanged.
            ServiceOpErr.sendErrorMsg(response, ServiceOpErr.PHOTO_SERVER_UNAVAILABLE, "", ServiceOpErr.RUN_YES,
                                      "a<b & c> für 5 €");
            break;
        case "no reason":
            // An empty reason phrase checks that both clients read the missing phrase as "" and
            // not as null.
            response.setStatus(HttpServletResponse.SC_ACCEPTED, "");
            break;
        }
    }

    @BeforeAll
    static void start()
        throws Exception
    {
        served = Served.start(RemoteServletSupportTest::answer);
    }

    @AfterAll
    static void stop()
        throws Exception
    {
        served.close();
    }

    static RemoteMessage send(String which)
        throws Exception
    {
        RemoteMessage msg = new RemoteMessage(served.url("/"));
        msg.putOutArgument("case", which);
        // The result of sendRequest is ignored because several cases answer faults; the tests read
        // the status and fault fields themselves.
        msg.sendRequest();
        return msg;
    }

    @Test
    void nothingToSendAnswers204()
        throws Exception
    {
        RemoteMessage msg = send("empty");
        assertEquals(204, msg.getStatusCode());
        // Nothing was put out, so sendResponse answers 204 No Content with no document.
        assertNull(msg.getInXML());
    }

    @Test
    void replyGoesThroughTheStyleSheet()
        throws Exception
    {
        RemoteMessage msg = send("styled");
        assertEquals(200, msg.getStatusCode());
        assertEquals("1", msg.getInArgument("a"));
        assertEquals("styled", msg.getInArgument("styled"));

        msg = send("broken sheet");
        assertEquals(500, msg.getStatusCode());
        assertEquals("Illegal XSLT Style Sheet Syntax", msg.getErrMsg());
        assertEquals(RemoteErr.RUN_NO, msg.getRunCode());
    }

    @Test
    void statusLineWithoutReason()
        throws Exception
    {
        RemoteMessage msg = send("no reason");
        assertEquals(202, msg.getStatusCode());
        assertEquals("", msg.getReasonPhrase());

        ServiceDOM dom = new ServiceDOM("acme", "lookup", served.url("/"));
        dom.putOutArgument("case", "no reason");
        assertTrue(dom.sendRequest());
        assertEquals("", dom.getReasonPhrase());
    }

    @Test
    void malformedRequestAnswersTheSyntaxFault()
        throws Exception
    {
        CompletableFuture<RemoteMessage> read = new CompletableFuture<>();
        // The handler hands out the message that RemoteServletSupport parsed. After a syntax fault
        // that message is null, which the last assertion checks.
        try (Served echo = Served.start(support -> read.complete(support.getRemoteMessage()))) {
            RemoteMessage msg = new RemoteMessage(echo.url("/echo"));
            msg.putOutArgument("a", "1");
            // The sheet writes text that isn't well-formed XML.
            assertFalse(msg.sendRequest(new StreamSource(new StringReader(
                "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
                "<xsl:output method='text'/><xsl:template match='/'>&lt;Request&gt;&lt;a&gt;</xsl:template>" +
                "</xsl:stylesheet>")), null));
            assertEquals(500, msg.getStatusCode());
            assertEquals("Illegal XML Message Syntax", msg.getErrMsg());
            assertTrue(msg.getDetails().contains("XML document structures must start and end"), msg.getDetails());
            // The servlet is told that the fault is sent, so it writes no other response. The reply
            // can arrive before the servlet returns, so the test waits for it.
            assertNull(read.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void faultDocumentsAndStatuses()
        throws Exception
    {
        RemoteMessage msg = send("document");
        assertEquals(500, msg.getStatusCode());
        // sendErrorResponse sends the given document itself as the body with status 500, so its
        // root and elements read back as the reply, and "wü" checks the encoding.
        assertEquals("oops", msg.getInXML().getDocumentElement().getNodeName());
        assertEquals("wü", msg.getInArgument("why"));

        msg = send("status document");
        assertEquals(431, msg.getStatusCode());
        assertEquals("w", msg.getInArgument("why"));

        msg = send("status");
        assertEquals(ServiceOpErr.PHOTO_SERVER_UNAVAILABLE, msg.getStatusCode());
        assertEquals("Photo Server Unavailable", msg.getErrMsg());
        assertEquals(ServiceOpErr.RUN_YES, msg.getRunCode());
        assertEquals("a<b & c> für 5 €", msg.getDetails());
    }

    @Test
    void codeTables()
    {
        // RemoteErr and ServiceOpErr each map codes to texts. A code outside a table gives "", not
        // null or an exception. 427 is unknown to RemoteErr, although ServiceDOMTest receives it
        // as the status of a ServiceOpErr missing-argument fault.
        assertEquals("Unrecognized Device ID", RemoteErr.getErrMsg(RemoteErr.UNRECOGNIZED_DEVICE_ID));
        assertEquals("Missing Argument", RemoteErr.getErrMsg(RemoteErr.MISSING_ARGUMENT));
        assertEquals("Request not Authorized", RemoteErr.getErrMsg(RemoteErr.UNAUTHORIZED_REQUEST));
        assertEquals("Illegal XSLT Style Sheet Syntax", RemoteErr.getErrMsg(RemoteErr.ILLEGAL_XSLT_SYNTAX));
        assertEquals("", RemoteErr.getErrMsg(419));
        assertEquals("", RemoteErr.getErrMsg(427));
        assertEquals("", RemoteErr.getErrMsg(521));

        assertEquals("Unrecognized Device ID", ServiceOpErr.getErrMsg(ServiceOpErr.UNRECOGNIZED_DEVICE_ID));
        assertEquals("Missing Argument", ServiceOpErr.getErrMsg(ServiceOpErr.MISSING_ARGUMENT));
        assertEquals("Photo Server Unavailable", ServiceOpErr.getErrMsg(ServiceOpErr.PHOTO_SERVER_UNAVAILABLE));
        assertEquals("Illegal XSLT Style Sheet Syntax", ServiceOpErr.getErrMsg(ServiceOpErr.ILLEGAL_XSLT_SYNTAX));
        assertEquals("", ServiceOpErr.getErrMsg(419));
        assertEquals("", ServiceOpErr.getErrMsg(430));
        assertEquals("", ServiceOpErr.getErrMsg(404));
    }
}
