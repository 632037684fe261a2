package net.syralia.appproto;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.syralia.util.PropertiesManager;
import net.syralia.util.PropertyConstants;
import net.syralia.util.XMLUtil;
import net.syralia.util.log.Log;
import net.syralia.util.net.URLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides functionality for sending messages to a remote service
 * by POSTing an HTTP message with a content length over HTTP or HTTPS.<br><br>
 *
 * It should be used in the following manner:<br><br>
 *
 * RemoteMessage msg= new RemoteMessage("http://server:port/path"); <br>
 * msg.putOutArgument("args", "in your soup");<br>
 * if (msg.sendRequest()) {<br>
 *     String s = msg.getInArgument("message")<br>
 *     ...<br>
 * } else {<br>
 *     int status= msg.getStatusCode();<br>
 *     String reason= msg.getReasonPhrase();<br>
 *     String details= msg.getDetails();<br>
 *     msg.logError(level, cat);<br>
 *     ...<br>
 * }<br>
 *
 * RemoteMessage in and out arguments are implemented as Dom trees.
 * The methods getInXML() and putOutXML() give access to the Dom trees of
 * the incoming and outgoing messages respectively. A reference is used.
 */
public class RemoteMessage
    implements PropertyConstants
{
    // Input XML
    //
    protected Document inXML = null;
    // Output XML
    //
    protected Document outXML = null;
    /**
     * This is the root element that putOutArgument appends new arguments under.
     */
    protected Element outXMLtop = null;
    // Input Element root
    //
    protected Element rootElement = null;
    // Indicates whether the object represents a request, or a response.
    //
    protected boolean response = false;
    // Response http status code, usually 200.
    //
    protected int statusCode = 0;
    // Returned text describing the success or failure of the service.
    //
    protected String reasonPhrase = "";
    // POSTing http protocol url for a given service.
    //
    protected String requestURL = null;
    // Socket connection to POSTing host server/port
    //
    protected Socket connection = null;
    // Input stream for input from POSTing host server/port
    //
    protected DataInputStream is = null;
    // Output stream for output to POSTing host server/port
    //
    protected DataOutputStream out = null;
    // Host and port of the target from which message was received/sent.
    //
    protected String hostAndPort = null;
    // raw byte stream of the request/response body.
    //
    protected byte[] bodyIn = null;
    protected byte[] bodyOut = null;
    // Indicate if input stream represents and XML document or a binaru document
    //
    protected boolean inIsXML = true;
    // Indicate if output stream represents and XML document or a binaru document
    //
    protected boolean outIsXML = true;

    /**
     * Shared by all instances and replaced each time init completes.
     */
    protected static SSLSocketFactory sslFact = null;

    // Strings for XML root element names.
    //
    private static final String requestRoot = "Request";
    private static final String responseRoot = "Response";

    // Used by sendRequest() to detect message header fields.
    //
    private static final String contentLength= "content-length: ";
    private static final String contentType= "content-type: ";

    private static final String DEBUG_PROP= "app.remote.debug";
    private static final String DEBUG_DEF= "";
    private static final String DEBUG_IN= "in";
    private static final String DEBUG_OUT= "out";
    private static final String DEBUG_ALL= "all";

    /**
     * Read once per instance. "in" logs received headers and body, "out" logs what is sent, "all"
     * logs both, and any other value logs nothing.
     */
    private String debug= DEBUG_DEF;

    // Predefined argument name constants.
    //
    public static final String ERRMSG_KEY = "errmsg";
    public static final String RUNCODE_KEY = "runcode";
    public static final String DETAILS_KEY = "details";

    /**
     * Constructor for a RemoteMessage.
     */
    public RemoteMessage()
    {
        // Get debug property so we can see packets.
        debug= PropertiesManager.getInstance().getProperty(DEBUG_PROP, DEBUG_DEF);
    }

    /**
     * Constructor for a sending a RemoteMessage response.
     * @param inXML Dom tree representing the incoming xml message.
     */
    public RemoteMessage(Document inXML)
    {
        // Chained so the debug property is loaded for every kind of message.
        this();
        this.inXML = inXML;
        inIsXML = true;
        if (this.inXML != null) {
            rootElement = this.inXML.getDocumentElement();
        }
        response = true;
    }

    /**
     * Constructor for a sending a RemoteMessage response.
     * @param bodyIn Byte array representing the incoming binary document.
     */
    public RemoteMessage(byte[] bodyIn)
    {
        this();
        this.bodyIn = bodyIn;
        inIsXML = false;
        response = true;
    }

    /**
     * Constructor for a sending a RemoteMessage request.
     * @param requestURL HTTP protocol url for a given service. Must be a
     *        complete URL reference to the service,
     *        e.g. http://hostname:port/relurl/service?
     */
    public RemoteMessage(String requestURL)
    {
        this();

        if (requestURL == null)
            throw new IllegalArgumentException("Argument url must be a " +
                                               "complete HTTP URL, ");

        // We are making a request to a specific service.
        //
        this.requestURL = requestURL;
        response = false;

        // Only https URLs trigger SSL setup. Plain http needs no socket factory.
        if(this.requestURL.toLowerCase().startsWith("https:")) {
            init();
        }
    }

    /**
     * Init for https url.
     */
    public void init()
    {
        String currentPwd= PropertiesManager.getInstance().getProperty("devproto.ssl.keypass", "changeit");
        // init is redone whenever the keystore path, truststore path or password property differs
        // from the static values of the last successful init. On the first call keystoreFile is
        // null, so the setup always runs.
        if (!getKeystoreFilePath().equals(keystoreFile)) {
            // Re-initialize everything if new keystore file.
            httpsInitialized= false;
        } else if (!getTruststoreFilePath().equals(truststoreFile)) {
            // Re-initialize everything if new truststore file.
            httpsInitialized= false;
        } else if (!currentPwd.equals(keystorePwd)) {
            // Re-initialize everything if new keystore password.
            httpsInitialized= false;
        }

        // When app.remote.protocol is not https, setup is skipped and sslFact keeps its prior
        // value, which is null if init never completed.
        boolean https= "https".equalsIgnoreCase(PropertiesManager.getInstance().
                                            getProperty("app.remote.protocol",
                                            "https"));
        if (!httpsInitialized && https) {

            URLUtil.addHandlerPackage("com.sun.net.ssl.internal.www.protocol");

            try {
                // Add Sun as security provider.
                Provider p= new Provider();
                // The provider is registered only once per JVM, however many times init runs.
                if (Security.getProvider(p.getName()) == null) {
                    Security.addProvider(p);
                }
            } catch (Exception ex) {
                String msg= "Unable to add security provider: "+ ex.getMessage() +".";
                Log.log(this, msg, 8, 64);
                throw new RuntimeException(msg);
            }

            try {
                // Initialize trustStore.
                truststoreFile= getTruststoreFilePath();
                // This system property is JVM-wide. It is read by the default trust managers used
                // below, so it must be set before context.init.
                System.setProperty("javax.net.ssl.trustStore", truststoreFile);
            } catch (Exception ex) {
                String msg= "Unable to add trustStore: "+ ex.getMessage() +".";
                Log.log(this, msg, 4, 64);
                throw new RuntimeException(msg);
            }

            try {
                // Initialize SSL
                //
                keystorePwd= PropertiesManager.getInstance().getProperty("devproto.ssl.keypass",
                                                       "changeit");
                char[] passphrase = keystorePwd.toCharArray();

                SSLContext context = SSLContext.getInstance("TLS");
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                KeyStore ks = KeyStore.getInstance("JKS");
                keystoreFile= getKeystoreFilePath();

                ks.load(new FileInputStream(keystoreFile), passphrase);
                kmf.init(ks, passphrase);
                // Default trust managers use the trustStore set above.
                context.init(kmf.getKeyManagers(), null, null);

                sslFact = context.getSocketFactory();

                // The flag is set only after the factory exists, so any failure above leaves it
                // false and the next call tries again.
                httpsInitialized= true;
                Log.log(this, "SSL initialization complete.", 1, 64);
            } catch (Exception ex) {
                String msg= "Unable to initialize secure socket: "+ ex.getMessage() +".";
                Log.log(this, msg, 4, 64);
                throw new RuntimeException(msg);
            }
        }
    }

    /**
     * Reset the internal state of this object to allow it to be used again to
     * send a request to the host specified in the constuctor.  This simply
     * zeros out the message state and drops the connection.
     */
    public void reset()
    {
        // requestURL, hostAndPort, is and out are kept. The socket is closed, and nulling
        // connection makes the next send open a new socket. response is reset to false, so a
        // later putOutArgument builds a Request root.
        inXML = null;
        outXML = null;
        bodyIn = null;
        bodyOut = null;
        rootElement = null;
        statusCode = 0;
        reasonPhrase = "";
        outIsXML = true;
        inIsXML = true;
        response = false;
        try {
            if (connection != null) connection.close();
        } catch (IOException closeErr) {
            // The socket is dropped all the same.
        }
        connection = null;
    }

    /**
     * Returns true if output is to formated as XML; false in output is to be
     * formated as a binary stream;
     */
    public boolean outIsXML() {
        return outIsXML;
    }

    /**
     * Get the First argument with name arg.
     * @param name The string name of the argument to be retrieved.
     * @return The first value of the arg, or null if none.
     */
    public String getInArgument(String name)
    {
        return getInArgument(name, 0);
    }

    /**
     * Get the 'indx'-th value for argument arg.
     * @param name The string name of the argument to be retrieved.
     * @return The 'indx'-th value of the arg, or null if none.
     */
    public String getInArgument(String name, int indx)
    {
        // getElementsByTagName searches all descendants in document order, not only direct
        // children. An indx past the match count gives null.
        if (inIsXML && rootElement != null) {
            NodeList allnodes = rootElement.getElementsByTagName(name);

            if (allnodes.getLength() == 0) {
                return null;
            }
            // Return the 'indx'-th value.

            Node tmpnd = allnodes.item(indx);

            if (tmpnd != null) {
                return XMLUtil.getElementText(tmpnd);
            }
        }
        return null;
    }

    public void getInArguments(ArrayList args, ArrayList values)
    {
        args.clear();
        values.clear();
        if (inIsXML && rootElement != null) {
            // getChildNodes includes text nodes as well as elements, so whitespace between
            // elements appears as "#text" entries.
            NodeList inargs = rootElement.getChildNodes();
            int n = inargs.getLength();
            Node cur;

            for (int i=0; i<n; i++) {
                cur = inargs.item(i);
                args.add(cur.getNodeName());
                values.add(XMLUtil.getElementText(cur));
            }
        }
    }

    /**
     * args and values are parallel lists, and the first matching name wins. A null name throws
     * NullPointerException once the lists are non-empty.
     */
    public static String getArgValue(String name, ArrayList args,
                                                         ArrayList values)
    {
        // Do some error checking
        //
        int n= args.size();

        if (n != values.size()) {
            throw new IllegalArgumentException("Arguments args and values " +
                                                  "must have the same number of elements");
        }
        if (n == 0) {
            return null;
        }

        // search for the arg
        for (int i=0; i<n; i++) {
            if (name.equals((String)args.get(i))) {
                return (String)values.get(i);
            }
        }
        return null;
    }

    /**
     * @return A reference to the Dom tree representing the inpu XML stream,
     *         or null if the input is binary.
     */
    public Document getInXML()
    {
        if (inIsXML) {
            return inXML;
        } else {
            return null;
        }
    }

    /**
     * @return A reference to the input byte array, or null if the input is
     *         XML.
     */
    public byte[] getInBody()
    {
        if (!inIsXML) {
            return bodyIn;
        } else {
            return null;
        }
    }

    /**
     * Add an argument to the output xml documemnt.
     * @param name The string name of the argument to be added.
     */
    public void putOutArgument(String name, String value)
    {
        // After putOutBody, XML arguments are refused until putOutXML switches the output back to
        // XML.
        if (!outIsXML) {
            throw new RuntimeException("Cannoy use putOutArgument() "+
                                       "after putOutBody()");
        }
        if (name == null) {
            throw new NullPointerException("Output argument name is null.");
        }
        if (value == null) {
            throw new NullPointerException("Output argument value is null.");
        }

        // Create the outXML doucument if need be.
        if (outXML == null) {
            // The root element is fixed by the first argument: Response for a message built from
            // incoming data, Request otherwise.
            outXML = XMLUtil.newDocument();
            // Create the top level element;
            if (response) {
                outXMLtop = outXML.createElement(responseRoot);
            } else {
                outXMLtop = outXML.createElement(requestRoot);
            }
            // Append he top level element.
            outXML.appendChild(outXMLtop);
        }

        // Create Element with argument name.
        Element el = outXML.createElement(name);
        // Add the text value as it is; the serializer encodes it for xml.
        el.appendChild(outXML.createTextNode(value));
        // Append this to the top level element.
        outXMLtop.appendChild(el);
    }

    /**
     * Set the output Dom tree.
     */
    public void putOutXML(Document outXML)
    {
        outIsXML = true;
        this.outXML= outXML;
        // A null document throws NullPointerException here. Later putOutArgument calls append
        // under this document's root element.
        outXMLtop= this.outXML.getDocumentElement();
    }

    /**
     * Set a binary output body.
     */
    public void putOutBody(byte[] bodyOut)
    {
        // outXML is kept but hidden, because getOutXML returns null while outIsXML is false.
        outIsXML= false;
        this.bodyOut= bodyOut;
    }

    /**
     * @return The output Dom tree, or null if the output is binary.
     */
    public Document getOutXML()
    {
        if (outIsXML) {
            return outXML;
        } else {
            return null;
        }
    }

    /**
     * @return The output byte array, or null if the output is XML.
     */
    public byte[] getOutBody()
    {
        if (!outIsXML) {
            return bodyOut;
        } else {
            return null;
        }
    }

    /**
     * Send a request to the host specified in the constuctor, and retrieve a
     * response. No transforms are applied to the input or the output of the
     * request.  This is a convenience method which behaves as if
     * sendRequest(null,null) was called.
     */
    public boolean sendRequest()
        throws TransformerException, MalformedURLException,
               UnknownHostException, IOException
    {
        return sendRequest(null, null);
    }

    /**
     * Send a request to the host specified in the constuctor, and retrieve a
     * response. This method allows transforms to be applied to the input or
     * the output of the request.
     */
    public boolean sendRequest(Source styleSheetOut, Source styleSheetIn)
        throws TransformerException, MalformedURLException,
               UnknownHostException, IOException
    {
        if (!outIsXML && styleSheetOut != null) {
            throw new IllegalArgumentException("Cannot apply an XML transformation " +
                                               "to a binary message");
        }

        String outText = null;
        // With no outXML, outText stays null and the request goes out without a body.
        if (outIsXML)
        {
        	if (outXML != null) {
            	outText= XMLUtil.mapOutputXML(outXML, styleSheetOut);
        	}
        }

        String ascii = null;
        StringBuilder body = new StringBuilder();
        boolean savedConnection;
        boolean connectionError = false;

        // Used in connection retry loop. The connectionError boolean is set
        // when the socket connection to the service has become invalid and
        // needs to be recreated. The savedConnection flag tells whether a
        // retry is still allowed; only one retry is made.
        // The path is taken from the URL for every request, also one sent on a held connection.
        URL url = new URL(requestURL);
        String path = url.getFile();

        // The first pass may reuse a held socket. If it throws an IOException, the socket is
        // dropped and the request is sent once more on a new one. A second IOException is rethrown
        // to the caller.
        do
        {
            // This is true only on the first pass, because connectionError is set only by a failed
            // attempt.
            savedConnection = !connectionError;

            try
            {
                // The socket connection is created if it hasn't been created
                // yet, or recreated if it has gone down.

                if (connection == null)
                {
                    // extract the host and port number from
                    // the requestURL passed in to the constructor
                    String hostname = url.getHost();
                    int portnum = url.getPort();

                    if(url.getProtocol().equals("https")) {
                        // A URL with no port uses 443 for https and 80 otherwise, and hostAndPort
                        // records the port actually used.
                        if (portnum == -1) portnum = 443;

                        // sslFact is static and is set only by init(), so an https request fails
                        // here until init has succeeded in this JVM.
                        if(sslFact == null)
                            throw new IllegalStateException("SSLSocketFactory is not initialized.");

                        connection = (SSLSocket)sslFact.createSocket(hostname, portnum);
                        // The server certificate must name the host of the URL.
                        SSLParameters params = ((SSLSocket)connection).getSSLParameters();
                        params.setEndpointIdentificationAlgorithm("HTTPS");
                        ((SSLSocket)connection).setSSLParameters(params);
                    } else {
                        if (portnum == -1) portnum = 80;
                        connection = new Socket(hostname, portnum);
                    }


                    hostAndPort = (hostname + ":" + portnum);

                    is = new DataInputStream(connection.getInputStream());
                    out = new DataOutputStream(connection.getOutputStream());
                }

                // Generate the request timestamp to include in message
                //
                SimpleDateFormat formatter = new SimpleDateFormat(
                                                "EEE, d MMM yyyy HH:mm:ss z");
                Date currentTime = new Date();

                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

                String requestTimestamp = formatter.format(currentTime);

                out.writeBytes("POST " + path + " HTTP/1.1\r\n");
                out.writeBytes("Host: " + hostAndPort + "\r\n");
                out.writeBytes("Date: " + requestTimestamp + "\r\n");
                if (debug.equals(DEBUG_OUT) || debug.equals(DEBUG_ALL)) {
                    Log.log(this, "POST " + path + " HTTP/1.1\r\n"+
                            "Host: " + hostAndPort + "\r\n"+
                            "Date: " + requestTimestamp + "\r\n");
                }
                if (outIsXML)
                {
                    // A null or empty outText sends the headers with no Content-Length and no
                    // body.
                    if (outText != null && outText.length() > 0)
                    {
                        out.writeBytes("Content-Type: text/xml\r\n");
                        // The body is sent in UTF-8, the encoding that its XML declaration names,
                        // and the length counts those bytes.
                        byte[] outBytes = outText.getBytes(StandardCharsets.UTF_8);
                        out.writeBytes("Content-Length: " + outBytes.length +
                                                                   "\r\n");
                        out.writeBytes("\r\n");
                        out.write(outBytes); // The request body
                        if (debug.equals(DEBUG_OUT) || debug.equals(DEBUG_ALL)) {
                            Log.log(this, "Content-Type: text/xml\r\n"+
                                "Content-Length: " + outBytes.length + "\r\n"+
                                "\r\n"+
                                outText); // The request body
                        }
                    } else // No body
                    {
                        out.writeBytes("\r\n");
                        if (debug.equals(DEBUG_OUT) || debug.equals(DEBUG_ALL)) {
                            Log.log(this, "\r\n");
                        }
                    }
                }
                else // binary body
                {
                    out.writeBytes("Content-Type: application/octet-stream\r\n");
                    if (debug.equals(DEBUG_OUT) || debug.equals(DEBUG_ALL)) {
                        Log.log(this, "Content-Type: application/octet-stream\r\n");
                    }

                    // With no bodyOut, the Content-Length header is left out.
                    if (bodyOut != null) {
                        out.writeBytes("Content-Length: " +
                                      bodyOut.length +
                                      "\r\n");
                        if (debug.equals(DEBUG_OUT) || debug.equals(DEBUG_ALL)) {
                            Log.log(this, "Content-Length: " + bodyOut.length + "\r\n");
                        }
                    }

                    out.writeBytes("\r\n");
                    // Dump out the bytes.
                    if (bodyOut != null) {
                        out.write(bodyOut);
                    } else {
                        out.writeBytes("\r\n");
                    }
                }

                // Flush the buffer by hand.
                //
                out.flush();

                // Read in the header lines up to the blank line. They are
                // collected in a buffer that will later be broken into tokens
                // to parse the individual header lines.
                //
                int i;
                StringBuilder bufx = new StringBuilder();
                // Headers are read one byte at a time so that reading never goes past the blank
                // line. The body is then read from the same stream.
                do {
                    // must look for a \r\n\r\n sequence, indicating end of first
                    // header using read() can be slow, but use it anyway.
                    if ((i = is.read()) < 0) {
                        break;
                    }
                    bufx.append((char)i);

                    int len = bufx.length();
                    // The len > 3 guard keeps the four lookback indexes at zero or above.
                    if (len > 3 && bufx.charAt(len-4) == '\r' && bufx.charAt(len-3) == '\n' &&
                                   bufx.charAt(len-2) == '\r' && bufx.charAt(len-1) == '\n') {
                        break;
                    }
                } while (true);

                // End of stream before the blank line counts as an IOException, so it also
                // triggers the single retry.
                if (i < 0) {
                    throw new IOException("No header recognized! buffer length= " +
                                          bufx.length());
                }
                ascii = bufx.toString();

                // If we succeeded without an exception, we can go ahead and
                // get the reponse
                //
                connectionError = false;
            } catch (IOException ioe) {
                // The socket channel may have been broken, e.g. a held
                // connection that timed out. Drop it so it is recreated on
                // the retry.
                connectionError = true;
                // The broken socket is closed, and nulling the connection also rebuilds the is and
                // out streams on the retry.
                try {
                    if (connection != null) connection.close();
                } catch (IOException closeErr) {
                    // The socket is dropped all the same.
                }
                connection = null;

                // If the retry has already been used up, give up.
                if (!savedConnection) throw ioe;
            }
        }
        while(connectionError && savedConnection);

        if (debug.equals(DEBUG_IN) || debug.equals(DEBUG_ALL)) {
            Log.log(this, "Headers received:\n"+ ascii +"\nEnd of headers");
        }

        // Using "\r\n" as delimiters drops empty lines, so the terminating blank line produces no
        // token.
        StringTokenizer stok=new StringTokenizer(ascii, "\r\n");

        // The first token is the Status line.
        if (stok.hasMoreTokens()) {
            String next = stok.nextToken();

            StringTokenizer sstok = new StringTokenizer(next, " ");

            // For "HTTP/1.1 404 Not Found", statusCode becomes 404 and reasonPhrase becomes "Not
            // Found". A status line with no reason gives an empty reasonPhrase, and a non-numeric
            // code throws NumberFormatException.
            sstok.nextToken();	// HTTP version, not needed
            statusCode = Integer.parseInt(sstok.nextToken());
            reasonPhrase = sstok.hasMoreTokens() ? sstok.nextToken() : "";

            while (sstok.hasMoreTokens()) {
                reasonPhrase = reasonPhrase + " " + sstok.nextToken();
            }
        }

        int contentLength = 0;
        String contentTyp= "";

        // Process all of the Header Fields looking for the type of body
        //	indicated.
        String tmp= null;
        // tmp holds a line that was peeked and turned out to start the next field, so the loop
        // keeps going while one is pending.
        while(tmp != null || stok.hasMoreTokens())
        {
            // Should be pointed at the next field of the type
            // Field-name: *LWS *token *LWS
            // Get the next field and work with it
            String next = (tmp != null ? tmp : stok.nextToken());
            tmp = null;

            // The field may span more than one line.
            while (stok.hasMoreTokens())
            {
                // Peek at the next
                tmp = stok.nextToken();
                // if it's not the first character of a field, just append
                //	it
                if (tmp.startsWith(" ") || tmp.startsWith("\t"))
                {
                    // Continuation lines are joined with their leading space or tab kept.
                    next += tmp;
                    tmp = null;
                }
                else
                    // We have finished that field. Move on to the next
                    //	one
                    break;
            }
            // Try the content length field
            //
            if (next.toLowerCase().
                startsWith(RemoteMessage.contentLength))
            {
                String ln=
                    next.substring(RemoteMessage.contentLength.length());
                ln= ln.trim();

                // ln should be number of bytes in content body.
                contentLength = Integer.parseInt(ln);
            }

            if (next.toLowerCase().
                startsWith(RemoteMessage.contentType))
            {
                // The value keeps its original case and any parameter after the type (such as ";
                // charset="). The body is read as XML on the media type alone.
                contentTyp= next.substring(RemoteMessage.contentType.length());
            }
        } // for all header lines.

        int k =0;
        // Read the message body
        //
        if (contentLength > 0) {
            if (contentTyp.split(";")[0].trim().equalsIgnoreCase("text/xml")) {
                inIsXML = true;
                // The bytes are decoded in the charset that the Content-Type names, else in UTF-8.
                // Early end of stream leaves a shorter body, which is still parsed.
                String[] charsetParam = contentTyp.toLowerCase().split("charset=");
                ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
                for (int i = 0; i<contentLength; i++) {
                    if ((k = is.read()) < 0) {
                    	// No -1 forced to end.
                        break;
                    }

                    bodyBytes.write(k);
                }
                body.append(new String(bodyBytes.toByteArray(), charsetParam.length > 1 ?
                    Charset.forName(charsetParam[1].split(";")[0].trim()) : StandardCharsets.UTF_8));
                if (debug.equals(DEBUG_IN) || debug.equals(DEBUG_ALL)) {
                    Log.log(this, body.toString());
                }
                // styleSheetIn is applied only to responses with status below 300.
                if (statusCode < 300) {
                    inXML = XMLUtil.mapInputXML(body.toString(), styleSheetIn);
                } else {
                    // No style sheets for error responses for now.
                    inXML = XMLUtil.mapInputXML(body.toString(), null);
                }
                if (inXML != null) {
                    rootElement = inXML.getDocumentElement();
                }
            } else {
                // Reads are capped at what remains, so no bytes past Content-Length are consumed.
                // For example, 20000 bytes arrive as reads of at most 8192, 8192 and 3616.
                byte[] chunk = new byte[8192];
                ByteArrayOutputStream received =
                    new ByteArrayOutputStream(Math.min(contentLength, chunk.length));
                inIsXML = false;
                int remaining = contentLength;
                while (remaining > 0) {
                    if ((k = is.read(chunk, 0, Math.min(chunk.length, remaining))) < 0) {
                    	// No -1 forced to end.
                        break;
                    }

                    received.write(chunk, 0, k);
                    remaining -= k;
                }
                bodyIn= received.toByteArray();
                if (debug.equals(DEBUG_IN) || debug.equals(DEBUG_ALL)) {
                    Log.log(this, new String(bodyIn));
                }
            }
        }

        // Only 2xx counts as success. Other statuses return false, but their body has still been
        // read and parsed.
        return statusCode >= 200 && statusCode < 300;
	}

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public String getErrMsg() {
        // This falls back to the HTTP reason phrase when the body has no errmsg or an empty one.
        String ret= getInArgument(ERRMSG_KEY);
        if (ret == null || ret.equals("")) {
            ret= reasonPhrase;
        }
        return ret;
    }

    public String getRunCode() {
        String ret= getInArgument(RUNCODE_KEY);
        if (ret == null || ret.equals("")) {
            // A missing or empty runcode is reported as RUN_MAYBE.
            ret= RemoteErr.RUN_MAYBE;
        }
        return ret;
    }

    public String getDetails() {
        return getInArgument(DETAILS_KEY);
    }

    public void logError(int level, int cat) {
        StringBuilder sb= new StringBuilder("ERROR: ");
        sb.append(getStatusCode()).append("  ");
        sb.append(getReasonPhrase()).append("\n");
        sb.append(getErrMsg()).append("\n");
        // A missing details value is written as "null".
        sb.append(getDetails()).append("\n");
        Log.log(this, sb.toString(), level, cat);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("net.syralia.sda.service.ServiceDOM\r\n");

        sb.append("Input XML:\r\n");
        try {
            sb.append(XMLUtil.mapOutputXML(inXML, null) + "\r\n");
        } catch (TransformerException ex) {
            sb.append("ERROR: " + ex);
        }
        sb.append("Output XML:\r\n");
        try {
            sb.append(XMLUtil.mapOutputXML(outXML, null) + "\r\n");
        } catch (TransformerException ex) {
            sb.append("ERROR: " + ex);
        }

        return sb.toString();
    }

    private String getKeystoreFilePath()
    {
        String optionPath= PropertiesManager.getInstance().getProperty("devproto.ssl.keystore",
                                               "conf//.keystore");
        // When server.tomcat.home is set, the path is put under it. For example, home "H" on a '/'
        // system gives "H/conf//.keystore".
        if (System.getProperty("server.tomcat.home") != null) {
            optionPath = System.getProperty("server.tomcat.home")+ System.getProperty("file.separator") + optionPath;
        }
        return optionPath;
    }

    private String getTruststoreFilePath()
    {
        // By default the truststore is the same file as the keystore.
        String optionPath= PropertiesManager.getInstance().getProperty("devproto.ssl.truststore",
                                               "conf//.keystore");
        if (System.getProperty("server.tomcat.home") != null) {
            optionPath = System.getProperty("server.tomcat.home")+ System.getProperty("file.separator") + optionPath;
        }
        return optionPath;
    }

    /**
     * These statics are shared by all instances and hold the settings of the last successful init.
     */
    private static boolean httpsInitialized= false;
    private static String keystoreFile;
    private static String truststoreFile;
    private static String keystorePwd;

} // class RemoteMessage
