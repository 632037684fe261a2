package net.syralia.appproto;

import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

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
                    throw new IllegalStateException(ex);
                }
            }
        });
    }

    int port()
    {
        return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    String url(String path)
    {
        return "http://localhost:" + port() + path;
    }

    public void close()
        throws Exception
    {
        server.stop();
    }
}
