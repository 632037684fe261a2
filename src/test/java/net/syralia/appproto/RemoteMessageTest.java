package net.syralia.appproto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.syralia.appproto.example.EchoServlet;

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
        msg.putOutArgument("dish", "fish & chips <hot>");
        msg.putOutArgument("city", "Lyon");
        msg.putOutArgument("city", "Paris");

        assertTrue(msg.sendRequest());
        assertEquals(200, msg.getStatusCode());
        assertEquals("fish & chips <hot>", msg.getInArgument("dish"));
        assertEquals("Paris", msg.getInArgument("city", 1));
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        msg.getInArguments(names, values);
        assertEquals(List.of("dish", "city", "city"), names);
        assertEquals(List.of("fish & chips <hot>", "Lyon", "Paris"), values);
    }

    @Test
    void noArgumentsGetTheFault()
        throws Exception
    {
        RemoteMessage msg = new RemoteMessage(echo.url("/echo"));

        assertFalse(msg.sendRequest());
        assertEquals(500, msg.getStatusCode());
        assertEquals("Missing Argument", msg.getErrMsg());
        assertEquals(RemoteErr.RUN_NO, msg.getRunCode());
        assertEquals("Send at least one name=value argument.", msg.getDetails());
    }
}
