/*
 * Starts Jetty with EchoServlet at /echo, aims one RemoteMessage at it and prints what comes back;
 * the try/finally stops the server whether the exchange succeeds, fails or throws.
 */
package net.syralia.appproto.example;

import java.util.ArrayList;

import net.syralia.appproto.RemoteMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Runs EchoServlet in Jetty on a free port of localhost, and sends it a RemoteMessage with the
 * name=value arguments given on the command line. Prints the reply's status and its arguments, or
 * the fault.
 */
public class EchoExample
{
    public static void main(String[] args)
        throws Exception
    {
        // Port 0 makes the OS choose a free port, so the real port can only be read after start().
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(EchoServlet.class, "/echo");
        server.setHandler(context);
        server.start();
        try {
            // Only the first connector is read; with Server(int) it is the single ServerConnector
            // made for that port.
            int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
            RemoteMessage msg = new RemoteMessage("http://localhost:" + port + "/echo");
            for (String arg : args) {
                // Limit 2 keeps any later '=' in the value: "a=b=c" gives name a and value b=c,
                // and a bare "flag" gets the empty value.
                String[] nameValue = arg.split("=", 2);
                msg.putOutArgument(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
            }

            boolean ok = msg.sendRequest();
            System.out.println("status: " + msg.getStatusCode() + " " + msg.getReasonPhrase());
            if (ok) {
                ArrayList<String> names = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();
                // Fills both lists in step, so index i pairs a name with its value.
                msg.getInArguments(names, values);
                for (int i = 0; i < names.size(); i++) {
                    System.out.println(names.get(i) + " = " + values.get(i));
                }
            } else {
                System.out.println("errmsg: " + msg.getErrMsg());
                System.out.println("runcode: " + msg.getRunCode());
                System.out.println("details: " + msg.getDetails());
            }
        } finally {
            server.stop();
        }
    }
}
