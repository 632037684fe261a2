/*
 * Answers each POST by parsing it into a RemoteMessage through RemoteServletSupport, then replying
 * through that same support object, which holds both the request and the response.
 */
package net.syralia.appproto.example;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.syralia.appproto.RemoteErr;
import net.syralia.appproto.RemoteMessage;
import net.syralia.appproto.RemoteServletSupport;

/**
 * The example's servlet: it answers with the arguments of the request, or with its binary body.
 * A request with neither is answered with the fault MISSING_ARGUMENT.
 */
public class EchoServlet
    extends HttpServlet
{
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        RemoteServletSupport support = new RemoteServletSupport(request, response);
        RemoteMessage msg = support.getRemoteMessage();
        if (msg == null) {
            return; // The request could not be read, and its fault is sent.
        }

        // A body wins: when one is present, any arguments in the request are not echoed.
        if (msg.getInBody() != null) {
            msg.putOutBody(msg.getInBody());
            support.sendResponse();
            return;
        }

        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        msg.getInArguments(names, values);
        // An empty list here means the request had neither a body nor arguments, so a fault goes
        // back instead of an empty echo.
        if (names.isEmpty()) {
            support.sendErrorResponse(RemoteErr.MISSING_ARGUMENT, null, RemoteErr.RUN_NO,
                                      "Send at least one name=value argument.");
            return;
        }
        // Arguments go back in the order getInArguments listed them.
        for (int i = 0; i < names.size(); i++) {
            msg.putOutArgument(names.get(i), values.get(i));
        }
        support.sendResponse();
    }
}
