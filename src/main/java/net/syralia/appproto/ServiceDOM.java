package net.syralia.appproto;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.xml.transform.TransformerException;

import net.syralia.util.XMLUtil;
import net.syralia.util.log.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

// *************************************************************
/**
 * The <code>ServiceDOM</code> handles the Document Objects Model
 * for the messaging interfaces defined by the restful service. 
 * It has two functions:
 * <ul>
 * <li> provide DOM and transform for the Servlet, and
 * <li> initiate a request message to a Servlet.
 * </ul>
 */
// *************************************************************
public class ServiceDOM
   {
   protected Document inXML  = null;
   protected Document outXML = null;
   protected Element outXMLtop = null;          //root of outXML;
   protected Element rootElement = null;
   protected IserviceOperation theServiceOperation = null;
   /**
    * True for an instance built from a received message. It decides whether putOutArgument roots
    * the output at "Response" or "Request".
    */
   protected boolean response = false;
   protected int statusCode = 0;
   protected String reasonPhrase = "";

   protected String theProviderURL = null;
   protected String theProvider = "";
   protected String theService = "";

   protected Socket connection  = null;
   protected DataInputStream  is  = null;
   protected DataOutputStream out = null;

   protected String hostAndPort = null;

   protected byte[] bodyIn  = null;
   protected byte[] bodyOut = null;

   /**
    * Both flags start true, and both reset methods set them back to true.
    */
   protected boolean inIsXML  = true;
   protected boolean outIsXML = true;


   private static final String requestRoot      = "Request";
   private static final String responseRoot     = "Response";

   /**
    * Lowercase with a trailing space, because lowercased header lines are compared against these.
    * A header with no space after the colon does not match.
    */
   private static final String contentLength   = "content-length: ";
   private static final String contentType     = "content-type: ";



   /**
    *  Constructor to decode a DOM document for in this response.
    *  Content type is implied.
    */
   public ServiceDOM(Document inXML)
      {
      this.inXML = inXML;

      inIsXML = true;

      // A null document leaves rootElement null, so every getInArgument call returns null.
      if (this.inXML != null) rootElement = this.inXML.getDocumentElement();

      response = true;
      }


   /**
    *  Constructor to decode a byte[] document for in this response.
    *  Content type is implied.
    */
   public ServiceDOM(byte[] bodyIn)
      {
      this.bodyIn = bodyIn;
      inIsXML  = false;
      response = true;
      }


   /**
    *  Constructor to initialize an existing serviceOperation.
    *  Response is false.
    */
   public ServiceDOM(IserviceOperation serviceOperation)
      {
      if (serviceOperation == null)
         {
         throw new IllegalArgumentException("Argument serviceOperation cannot be null");
         }
      theServiceOperation = serviceOperation;
      response = false;
      }


   /**
    *  Constructor for a request to the named provider and service.
    *  Response is false.
    */
   public ServiceDOM(String theProvider, String theService)
      {
      this(theProvider, theService, null);
      }


   /**
    *  Constructor for a request to the named provider and service at the given URL.
    *  Response is false.
    */
   public ServiceDOM(String theProvider, String theService, String theProviderURL)
         {
         this.theProvider = theProvider;
         this.theService = theService;
         // Must be null or contain an HTTP URL.
         if (theProviderURL != null && ! theProviderURL.startsWith("http://"))
            {
            throw new IllegalArgumentException("Argument sdaUrl must be either null or a complete HTTP URL, beginning with http://");
            }
         this.theProviderURL = theProviderURL;
         response = false;
         }


   /**
    * Reset this ServiceDOM for a new message.
    *
    */
   public void reset(IserviceOperation serviceOperation) throws IOException
      {
      String nextProvider = "";

      if (serviceOperation == null)
         {
         throw new IllegalArgumentException("Argument serviceOperation cannot be null");
         }

      nextProvider = serviceOperation.getServiceProvider().getName();

      // The open connection is closed only when the provider changes. With theProvider null, any
      // connection is kept and reused.
      if (theProvider != null && ! theProvider.equals(nextProvider))
         {
         // TODO Reset to a new SDA
         if (connection != null)
            {
            connection.close();
            connection = null;
            theProvider = null;
            }
         } //end if

      inXML  = null;
      outXML = null;
      bodyIn  = null;
      bodyOut = null;
      rootElement = null;

      statusCode = 0;
      reasonPhrase = "";

      outIsXML = true;
      inIsXML  = true;

      this.theServiceOperation = serviceOperation;

      response = false;
      } //end reset(IserviceOperation)


   /**
    * Reset this ServiceDOM for a new message.
    *
    */
   public void reset(String service)
      {
      // The connection and provider stay as they are. Only the service name and the message state
      // change.
      inXML  = null;
      outXML = null;
      bodyIn  = null;
      bodyOut = null;

      rootElement = null;

      statusCode = 0;
      reasonPhrase = "";

      outIsXML = true;
      inIsXML  = true;

      theService = service;

      response = false;
      } //end reset(String)


   public boolean outIsXML ()  {return outIsXML;}


   public String getInArgument(String inArgName)
      {
      return getInArgument(inArgName, 0);
      } //end getInArgument(String)

   /**
     * Returns an element value from the input XML document.
     *
     * @return an element value.
     * @param pos the position of multiple elements with the same name.
     * @param inArgName the name of the element to find.
     */
   public String getInArgument(String inArgName, int pos)
      {
      if (inIsXML && rootElement != null)
         {
         // getElementsByTagName matches all descendants, not just direct children, in document
         // order. pos is zero-based, and an out-of-range pos gives a null node.
         NodeList elementList = rootElement.getElementsByTagName(inArgName);
         if (elementList.getLength() == 0) return null;

         Node node = elementList.item(pos);
         if (node != null)
            {
            return XMLUtil.getElementText(node);
            }
         } //end if
      return null;
      } //end getInArgument(String, int)


   /*
     * Fill two lists, the first with argument names, the second with argument values.
     * Both are cleared first and may end up empty.
     *
     * @postcondition names and values are of the same length.
   */
   public void getInArguments(ArrayList argNames, ArrayList argValues)
      {
      argNames.clear();
      argValues.clear();
      if (inIsXML && rootElement != null)
         {
         // Child nodes include text nodes, such as whitespace between elements, so names like
         // "#text" can appear in argNames. The lists stay the same length.
         NodeList childList = rootElement.getChildNodes();
         int len = childList.getLength();
         for (int i=0; i<len; i++)
            {
            Node node = childList.item(i);
            argNames.add(node.getNodeName());
            argValues.add(XMLUtil.getElementText(node));
            } //end for
         } //end if
      } //end getInArguments(ArrayList, ArrayList)


   public static String getArgValue(String name, ArrayList names, ArrayList values)
      {
      // The first matching name wins when names repeat. A null name throws NullPointerException
      // once the lists are non-empty.
      int len = names.size();
         if(len != values.size())
         {
            throw new IllegalArgumentException("Arguments args and values must have the same number of elements");
         }
      if (len == 0)
         {
         return null;
         } //end if
      for (int i=0; i<len; i++)
         {
         if (name.equals((String) names.get(i)))
            {
            return (String) values.get(i);
            } //end if
         } //end for
      return null;
      } //end getArgValue(String, ArrayList, ArrayList)



   /**
     * Returns a DOM document or null
     */
   public Document getInXML()
      {
      if (inIsXML)
         return inXML;
      else
         return null;
      } //end getInXML()


   /**
     * Returns a byte[] or null
     */
   public byte[] getInBody()
      {
      if (! inIsXML)
         return bodyIn;
      else
         return null;
      } //end getInBody()


   /**
     * Puts an element to the output DOM document.
     * @param outArgName name of element.
     * @param outArgValue value of the added element.
     */
   public void putOutArgument(String outArgName, String outArgValue)
      {
      // After putOutBody, arguments are refused until putOutXML switches the output back to XML.
      if (! outIsXML) throw new RuntimeException("Cannoy use putOutArgument() after putOutBody()");

      if (outArgName      == null) throw new NullPointerException("Output argument name is null.");
      if (outArgValue     == null) throw new NullPointerException("Output argument value is null.");

      // The document and its root are created on the first argument. Later arguments are appended
      // as siblings under the same root.
      if (outXML == null)
         {
         outXML = XMLUtil.newDocument();
         if (response)
            outXMLtop = outXML.createElement(responseRoot);
         else
            outXMLtop = outXML.createElement(requestRoot);

         outXML.appendChild(outXMLtop);
         } //end if

      Element child = outXML.createElement(outArgName);
      Text txt = outXML.createTextNode(outArgValue);

      child.appendChild(txt);
      outXMLtop.appendChild(child);
      } //end putOutArgument()


   /**
     * Puts a DOM document to the output.
     */
   public void putOutXML(Document outXML)
      {
      this.outIsXML = true;
      this.outXML = outXML;
      this.outXMLtop = this.outXML.getDocumentElement();
      } //end putOutXML()


   /**
     * Puts a byte stream to be output as the message body.
     */
   public void putOutBody(byte[] outBody)
      {
      this.outIsXML = false;
      this.bodyOut = outBody;
      } //end putOutBody(byte[])


   /**
     * Returns a DOM document or null
     */
   public Document getOutXML()
      {
      if (outIsXML)
         return outXML;
      else
         return null;
      }


   /**
     * Returns a byte[] or null
     */
   public byte[] getOutBody()
      {
      if (! outIsXML)
         return bodyOut;
      else
         return null;
      }


   /**
     * Send the request to the service provider as an HTTP POST and parse the response.
     * A failed connection is re-initialized and tried once more.
     *
     * @return true if the response status is 2xx.
     */
   public boolean sendRequest()
      throws TransformerException, MalformedURLException, UnknownHostException, IOException
      {
      String outText = null;

      StringBuilder buf = null;

      // outText stays null for binary output or when no XML was built.
      if (outIsXML && outXML != null)
         {
         outText = XMLUtil.mapOutputXML(outXML, null);
         }

      // determine theService and theProvider from theServiceOperation
      String uri = null;
      if (theServiceOperation != null)
         {
         IserviceProvider theServiceProvider = theServiceOperation.getServiceProvider();
         theProvider = theServiceProvider.getName();
         theProviderURL = theServiceProvider.getURL();

         // The operation's provider URL replaces any URL given to the constructor. Only SERVICE is
         // added to the query.
         uri = theProviderURL + "?SERVICE=" +
               URLEncoder.encode(theServiceOperation.getName());

         } //end if
      else
         {
         // Used only when neither an operation nor a URL was given.
         if (theProviderURL == null) theProviderURL = "http://localhost/sda/servlet/ServiceOperation";
         uri = theProviderURL;

         // theService and theProvider default to "", not null, so the query is added unless they
         // were set to null. For example, both empty give "?SERVICE=&PROVIDER=".
         if (theService != null || theProvider != null)
            {
            uri += "?";
            if (theService != null)  {uri += "SERVICE=" + theService;}
            if (theProvider != null) {uri += (theService != null ? "&" : "") + "PROVIDER=" + theProvider;}
            }
         } //end else

      String header = null;
      StringBuilder sb = new StringBuilder();
      int c;
      int i;
      // A first IOException clears the connection and sets retry. The second pass then sets tries
      // to 0, so a second failure is rethrown. The whole request is written again on that pass, so
      // the provider can receive it twice.
      int tries = 1;
      boolean retry = false;
      do
         {
         if (retry) tries = 0;
         try
            {
            // The socket is kept between calls and opened only when there is none.
            if (connection == null)
               {
               URL url = new URL(uri);
               hostAndPort = url.getHost();
               int port = url.getPort();
               // The Host header carries the port only when the URL names one. Otherwise the
               // socket uses 80.
               if (port != -1)
                  {hostAndPort += ":" + port;}
               else
                  {port = 80;}

               connection = new Socket(url.getHost(), port);
               is  = new DataInputStream(connection.getInputStream());
               out = new DataOutputStream(connection.getOutputStream());
               } //end if

            // *** setup HTTP header ***

            // date
            SimpleDateFormat gmtDateFormatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");

            Date mdate = new Date();
            gmtDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            String cdate = gmtDateFormatter.format(mdate);

            // create the HTTP request header
            URL url = new URL(uri);
            // getFile returns the path together with the query, for example
            // "/sda/servlet/ServiceOperation?SERVICE=x".
            out.writeBytes("POST " + url.getFile() + " HTTP/1.1\r\n");
            out.writeBytes("Host: " + hostAndPort + "\r\n");
            out.writeBytes("Date: " + cdate + "\r\n");

            if (outIsXML)
               {
               // Empty XML output sends a header with no Content-Type, no Content-Length and no
               // body.
               if (outText != null && outText.length() > 0)
                  {
                  out.writeBytes("Content-Type: text/xml\r\n");
                  // The body is sent in UTF-8, the encoding that its XML declaration names, and
                  // the length counts those bytes.
                  byte[] outBytes = outText.getBytes(StandardCharsets.UTF_8);
                  out.writeBytes("Content-Length: " + outBytes.length +"\r\n");
                  out.writeBytes("\r\n"); // end of header
                  out.write(outBytes);
                  }
               else
                  {
                  out.writeBytes("\r\n"); // end of header
                  }
               } // end if
            else
               {
               out.writeBytes("Content-Type: application/octet-stream\r\n");
               // With no body set, the header ends with no Content-Length, and a bare CRLF
               // follows.
               if (bodyOut != null) out.writeBytes("Content-Length: " + bodyOut.length + "\r\n");
               out.writeBytes("\r\n"); // end of header
               if (bodyOut != null)
                  {
                  out.write(bodyOut);
                  }
               else
                  {
                  out.writeBytes("\r\n");
                  } //end if
               } // end else

            // process the HTTP response header
            buf = new StringBuilder();
            // Reads one byte at a time until the last four characters are CRLF CRLF. The body
            // stays unread in the stream. End of stream before that point throws IOException,
            // which takes the retry path.
            do
               {
               c = is.read();
               if (c < 0)
                  {
                  String message = "No header recognized! buffer length= "
                                          + buf.length();
                  Log.log(this, message);
                  throw new IOException(message);
                  }
               buf.append((char) c);
               i = buf.length();
               }
            // The i <= 3 test keeps charAt(i-4) from running below index 0.
            while (i <= 3 || buf.charAt(i-4) != '\r' || buf.charAt(i-3) != '\n'
                                                     || buf.charAt(i-2) != '\r'
                                                     || buf.charAt(i-1) != '\n');
            header = buf.toString();
            } //end try
         catch (IOException e)
            {
            retry = true;
            // The broken socket is closed before it is dropped.
            try
               {
               if (connection != null) connection.close();
               }
            catch (IOException closeErr)
               {
               // The socket is dropped all the same.
               }
            connection = null;
            if (tries == 0)
               {
               Log.log(this, "ERROR: second time error - "  + e.toString());
               throw e;
               }
            Log.log(this, "re-initialized the connection");
            } //end catch
         } //end do
      while (retry && tries != 0);

      // With "\r\n" as delimiters, empty lines are dropped and the first token is the status line.
      StringTokenizer st = new StringTokenizer(header, "\r\n");
      String s = null;
      if(st.hasMoreTokens())
	     {
         s = st.nextToken(); // HTTP status
         StringTokenizer lineTokens = new StringTokenizer(s, " ");
         // "HTTP/1.1 404 Not Found" gives statusCode 404 and reasonPhrase "Not Found", with words
         // joined by single spaces. A line with no reason gives an empty reasonPhrase.
         lineTokens.nextToken(); // HTTP version, not needed
         this.statusCode = Integer.parseInt(lineTokens.nextToken());

         this.reasonPhrase = lineTokens.hasMoreTokens() ? lineTokens.nextToken() : "";
         while(lineTokens.hasMoreTokens())
            {
            this.reasonPhrase += " " + lineTokens.nextToken();
            } //end while
         } //end if

      int contentLength = 0;
      String contentType = "";
      String nextToken = null;
      String token = null;
      // nextToken holds a line read ahead while checking for continuations. It is processed on the
      // next pass before any new token is taken.
      while (nextToken != null || st.hasMoreTokens())
         {
         token = null;
         if (nextToken != null)
            {
            token = nextToken;
            }
         else
            {
            token = st.nextToken();
            } //end else
         nextToken = null;

         // Leading whitespace indicates a continuation line.
         // The next token might or might not be a continuation.
         // Keep appending until it is not.
         while (st.hasMoreTokens())
            {
            nextToken = st.nextToken();
            if (nextToken.startsWith(" ") || nextToken.startsWith("\t"))
               {
               // A continuation line is joined with its leading whitespace kept.
               token += nextToken;
               nextToken = null;
               } //end if
            else
               {
               break;
               } //end else
            } //end while

         // Header names match regardless of case. "Content-Length: 42" gives 42.
         if (token.toLowerCase().startsWith(ServiceDOM.contentLength))
            {
            contentLength = Integer.parseInt(token.substring(ServiceDOM.contentLength.length()));
            }

         if (token.toLowerCase().startsWith(ServiceDOM.contentType))
            {
            // The value keeps any parameters, such as "text/xml; charset=utf-8". The body is read
            // as XML on the media type alone.
            contentType = token.substring(ServiceDOM.contentType.length());
            }
         }

      // A body is read only when a positive Content-Length was found. Exactly that many bytes are
      // consumed, so the kept connection is positioned at the next response.
      if (contentLength > 0)
         {
         if (contentType.split(";")[0].trim().equalsIgnoreCase("text/xml"))
            {
            inIsXML = true;
            // The bytes are decoded in the charset that the Content-Type names, else in UTF-8.
            String[] charsetParam = contentType.toLowerCase().split("charset=");
            ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
            for (i=0; i<contentLength; i++)
               {
               c = is.read();
               if (c < 0) break;
               bodyBytes.write(c);
               }
            sb.append(new String(bodyBytes.toByteArray(), charsetParam.length > 1 ?
               Charset.forName(charsetParam[1].split(";")[0].trim()) : StandardCharsets.UTF_8));
            inXML = XMLUtil.mapInputXML(sb.toString(), null);
            if (inXML != null) rootElement = inXML.getDocumentElement();
            } //end if
         else
            {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            inIsXML = false;
            for (i=0; i<contentLength; i++)
               {
               c = is.read();
               if (c < 0) break;
               received.write(c);
               }
            bodyIn = received.toByteArray();
            } //end else
         } //end if

      // Bodies of non-2xx responses are still parsed, so getErrMsg, getRunCode and getDetails can
      // read the fault elements.
      return (statusCode >= 200 && statusCode < 300);
      }

   public int getStatusCode()
      {
      return statusCode;
      }


   public String getReasonPhrase()
      {
      return reasonPhrase;
      }

   /**
    * Get an error message from the response.
    * Return reasonPhrase if the message text is absent.
    *
    * @return a message.
    */
   public String getErrMsg()
      {
      // This reads the "errmsg" element of a fault body, as written by ServiceOpErr.sendErrorMsg.
      String errMsg = getInArgument("errmsg");
      if (errMsg == null || errMsg.equals(""))
	      {
          errMsg = this.reasonPhrase;
          } //end if
      return errMsg;
      }


   /**
    * Get an error run code from the response.
    * Return "Maybe" if the run code is not defined.
    *
    * @return a run code -- non-null and of non-zero size.
    */
   public String getRunCode()
      {
      String runCode = getInArgument("runcode");
      if (runCode == null || runCode.equals(""))
         {
         runCode = ServiceOpErr.RUN_MAYBE;
         } //end if
      return runCode;
      } //end getRunCode()


   /**
    * Get an error details string from the response.
    * 
    * @return details text.
    */
   public String getDetails()
      {
      // Returns null when the element is absent. logError then appends the text "null".
      return getInArgument("details");
      } //end getDetails()


   /**
    * Log any error for the current ServiceDOM instance.
    * (Do not call if there is <em>no</em> error!)
    */
   public void logError(int level, int cat)
      {
      StringBuilder message = new StringBuilder("ERROR: " + getStatusCode() +
                                           "  " + getReasonPhrase() + "\n");
      message.append(getErrMsg()  + "\n");
      message.append(getDetails() + "\n");
      Log.log(this, message.toString(), level, cat);
      } //end logError()


   @Override
   public String toString()
      {
      StringBuilder doDump = new StringBuilder();
      doDump.append("net.syralia.sda.service.ServiceDOM\r\n");
      doDump.append("Input XML:\r\n");
      try {
          doDump.append(XMLUtil.mapOutputXML(inXML, null) + "\r\n");
      } catch (TransformerException te) {
          doDump.append("ERROR: " + te);
      }
      doDump.append("Output XML:\r\n");
      try {
          doDump.append(XMLUtil.mapOutputXML(outXML, null) + "\r\n");
      } catch (TransformerException te) {
          doDump.append("ERROR: " + te);
      }
      return doDump.toString();
      } //end toString()



   } //end class ServiceDOM
