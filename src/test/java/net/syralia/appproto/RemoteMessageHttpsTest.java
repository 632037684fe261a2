/*
 * Runs RemoteMessage against an echo servlet that Jetty serves over TLS. At the start, the JDK's
 * keytool writes a self-signed key pair into a JKS keystore in the temporary directory. The same
 * file becomes both the keystore and the truststore through the devproto.ssl system properties, so
 * the client trusts exactly the server's certificate. Each test sets devproto.ssl.keypass before
 * it builds a RemoteMessage, and stop clears all three properties so other test classes don't see
 * them. The tests check an argument round trip over TLS, the host-name check against the
 * certificate, and that a wrong key password fails when the RemoteMessage is built.
 */
package net.syralia.appproto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;

import javax.net.ssl.SSLHandshakeException;

import net.syralia.appproto.example.EchoServlet;

import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteMessageHttpsTest
{
    static final String PASSWORD = "s3cret";
    static Server server;
    static String url;

    @BeforeAll
    static void start(@TempDir Path dir)
        throws Exception
    {
        String keystore = dir.resolve("keystore.jks").toString();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                                       "-dname", "CN=localhost", "-validity", "36500", "-storetype", "JKS",
                                       "-keystore", keystore, "-storepass", PASSWORD, "-keypass", PASSWORD)
            .inheritIO().start();
        // A nonzero exit status means keytool wrote no keystore, so setup stops here and not later
        // with a less clear Jetty error.
        assertEquals(0, p.waitFor());

        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keystore);
        ssl.setKeyStorePassword(PASSWORD);
        server = new Server();
        // The SSL factory decrypts and hands each connection on to the HTTP factory, so the port
        // speaks HTTP/1.1 inside TLS. No port is set, so the connector binds a free one, which
        // getLocalPort reads back only after server.start().
        ServerConnector connector = new ServerConnector(server,
            new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory());
        connector.setHost("localhost");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(EchoServlet.class, "/echo");
        server.setHandler(context);
        server.start();
        url = "https://localhost:" + connector.getLocalPort() + "/echo";

        System.setProperty("devproto.ssl.keystore", keystore);
        System.setProperty("devproto.ssl.truststore", keystore);
    }

    @AfterAll
    static void stop()
        throws Exception
    {
        server.stop();
        System.clearProperty("devproto.ssl.keystore");
        System.clearProperty("devproto.ssl.truststore");
        System.clearProperty("devproto.ssl.keypass");
    }

    @Test
    void messageGoesOverTls()
        throws Exception
    {
        System.setProperty("devproto.ssl.keypass", PASSWORD);
        RemoteMessage msg = new RemoteMessage(url);
        msg.putOutArgument("secret", "kept");

        assertTrue(msg.sendRequest());
        assertEquals("kept", msg.getInArgument("secret"));
    }

    @Test
    void certificateMustNameTheHost()
    {
        System.setProperty("devproto.ssl.keypass", PASSWORD);
        // The certificate names localhost, not the address.
        RemoteMessage msg = new RemoteMessage(url.replace("localhost", InetAddress.getLoopbackAddress().getHostAddress()));
        msg.putOutArgument("secret", "kept");

        assertThrows(SSLHandshakeException.class, msg::sendRequest);
    }

    @Test
    void wrongPasswordFailsTheSetup()
    {
        System.setProperty("devproto.ssl.keypass", "wrong");
        // The wrong password shows up in the constructor, not in sendRequest, as a
        // RuntimeException whose message starts with the prefix checked below.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> new RemoteMessage(url));
        assertTrue(ex.getMessage().startsWith("Unable to initialize secure socket: "), ex.getMessage());
    }
}
