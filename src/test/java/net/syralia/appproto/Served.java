/*
 * Runs one servlet in Jetty on a free port of localhost, for the tests, and stops it on close, so
 * it fits try-with-resources. A test passes either a whole HttpServlet or only a Handler. A
 * Handler is wrapped in a servlet whose POST builds a RemoteServletSupport from the request and
 * response and hands it over. stderrOf captures what an action writes on System.err, where Log
 * writes. appendSheet builds a sheet that marks a document, so a test can tell whether the sheet
 * was applied.
 */
package net.syralia.appproto;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.function.Executable;

/**
 * A servlet served by Jetty on a free port of localhost, for the tests.
 */
final class Served
    implements AutoCloseable
{
    /** The part of a servlet that a test writes: it answers one request. */
    interface Handler
    {
        void handle(RemoteServletSupport support)
            throws Exception;
    }

    final Server server;

    private Served(Server server)
    {
        this.server = server;
    }

    static Served start(HttpServlet servlet)
        throws Exception
    {
        // Port 0 asks the system for a free port. The actual port is read back from the connector
        // in port().
        Server server = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(servlet), "/*");
        server.setHandler(context);
        server.start();
        return new Served(server);
    }

    static Served start(Handler handler)
        throws Exception
    {
        return start(new HttpServlet() {
            protected void doPost(HttpServletRequest request, HttpServletResponse response)
            {
                try {
                    handler.handle(new RemoteServletSupport(request, response));
                } catch (Exception ex) {
                    // doPost here declares no checked exceptions, so a handler's exception is
                    // rethrown as an unchecked one.
                    throw new IllegalStateException(ex);
                }
            }
        });
    }

    int port()
    {
        // start creates exactly one connector, so index 0 is always it.
        return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    String url(String path)
    {
        return "http://localhost:" + port() + path;
    }

    /** What the action writes on System.err, the stream that Log writes to. */
    static String stderrOf(Executable action)
        throws Throwable
    {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The previous stream is put back in finally even when the action throws, so a failing
        // assertion never leaves System.err captured.
        System.setErr(new PrintStream(captured, true));
        try {
            action.execute();
        } finally {
            System.setErr(err);
        }
        return captured.toString();
    }

    /** A style sheet that copies a document and appends the element &lt;tag&gt;tag&lt;/tag&gt; to its root. */
    static Source appendSheet(String tag)
    {
        // The first template copies every node and attribute unchanged. The second matches the
        // root element, copies it with its children and adds the tag element last. The tag is
        // pasted into the markup, so it must be a valid element name.
        return new StreamSource(new StringReader(
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
            "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template>" +
            "<xsl:template match='/*'><xsl:copy><xsl:apply-templates/><" + tag + ">" + tag + "</" + tag + "></xsl:copy></xsl:template>" +
            "</xsl:stylesheet>"));
    }

    public void close()
        throws Exception
    {
        server.stop();
    }
}
