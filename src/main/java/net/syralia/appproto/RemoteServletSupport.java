package net.syralia.appproto;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.syralia.util.XMLUtil;

import org.w3c.dom.Document;

// *************************************************************
/**
  * <code>RemoteServletSupport</code> provides supporting
  * functions for a remote servlet.
  */
// *************************************************************
public class RemoteServletSupport
   {
   protected HttpServletRequest  request   = null;
   protected HttpServletResponse response  = null;
   protected Document            inXML     = null;
   protected Document            outXML    = null;
   protected RemoteMessage       remoteMessage = null;

   protected byte[] bodyIn  = null;
   protected byte[] bodyOut = null;

   protected boolean inIsXML  = false;
   protected boolean outIsXML = false;




   /**
    * inIsXML is true only for an exact, case-sensitive match on "text/xml", so a type with a
    * charset parameter takes the binary path. A request with no content type (and so no body) is
    * read as an XML message with no arguments.
    */
   public RemoteServletSupport(HttpServletRequest  request,
                               HttpServletResponse response)
      {
      this.request  = request;
      this.response = response;

      inIsXML  = request.getContentType() == null || request.getContentType().equals("text/xml");
      }


   public HttpServletRequest getServletRequest()
      {
      return request;
      }


   public HttpServletResponse getServletResponse()
      {
      return response;
      }


   /**
     * Get remoteMessage for input only and decode as required.
     * Any serialized input data is passed unchanged.
     * Returns null when the request could not be read and the error response has been sent.
     *
     */
   public RemoteMessage getRemoteMessage() throws IOException {
      // The message is built once and cached. Later calls return the same instance without reading
      // the request again.
      if (remoteMessage == null)
      {
         if (inIsXML)
         {
            if (inXML == null)
            {
               // getInXML leaves inXML null when the content length is zero or unknown. When it
               // has already passed a failure to RemoteErr, null is returned, and the caller must
               // write no other response.
               if (!getInXML(null)) return null;
            } // end if
            remoteMessage = new RemoteMessage(inXML);
         } //end if
         else
         {
            if (bodyIn == null)
            {
               // bodyIn stays null when the content length is zero or unknown (-1).
               bodyIn = getInBody();
            } // end if
            remoteMessage = new RemoteMessage(bodyIn);
         } // end else
      } // end if
      return remoteMessage;
   } // end getRemoteMessage()


   /**
     * read and store the binary body as a byte array.
     *
     */
   protected byte[] getInBody() throws IOException
      {
      // A request body can be read only once, so the copy kept from the first call is returned.
      if (bodyIn != null) return bodyIn;

      int i;
      int c = 0;

      int len = request.getContentLength();
      if (len > 0)
         {
         ByteArrayOutputStream received = new ByteArrayOutputStream();
         BufferedReader in = request.getReader();
         // Reads at most len characters and stops early at end of stream, so a short body gives a
         // shorter array. write(int) keeps only the low eight bits of each character.
         for (i=0; i<len; i++)
            {
            c = in.read();
            if (c < 0) break;
            received.write(c);
            }
         bodyIn = received.toByteArray();
         } //end if
      return bodyIn;
      } //end getInBody()


   /**
     * Call sendResponse(null) if no XSL Transformation on output XML document.
     * Precondition: remoteMessage should be the RemoteMessage passed to the service engine.
     * If !remoteMessage.outIsXML(),
     * call remoteMessage.putOutBody to put a byte stream instead of outXML.
     * 
     */
   public boolean sendResponse() throws IOException
      {
      return this.sendResponse( null );
      } //end sendResponse()


   /**
     * Send the output message -- either outXML or outBody -- to the HTTP response.
     * Precondition: remoteMessage should be the RemoteMessage passed to service engine.
     * If !remoteMessage.outIsXML(),
     * call remoteMessage.putOutBody to put a byte stream instead of outXML.
     * 
     * @return true for success.
     * 
     */
   public boolean sendResponse(Source xslt) throws IOException
      {
      if (remoteMessage.outIsXML())
         {
    	  if(remoteMessage != null) outXML = remoteMessage.getOutXML();
         return this.sendOutXML(xslt);
         }
      else
         {
         // XSLT applies only to XML output. This check throws before any status or header is set,
         // so the response is left untouched.
         if (xslt != null)
            {
            throw new IllegalArgumentException(
               "Cannot apply an XSL Transformation to a binary message");
            }
         bodyOut = remoteMessage.getOutBody();
         response.setStatus(HttpServletResponse.SC_OK);
         response.setContentType("application/octet-stream");
         // The length must be set before the body is written, while the headers can still change.
         response.setContentLength(bodyOut.length);
         DataOutputStream out = new DataOutputStream(response.getOutputStream());
         out.write(bodyOut);
         out.flush();
         return true;
         }
      } //end sendResponse(Source)


   public void sendErrorResponse(int status, String errmsg, String runCode, String details)
						 throws IOException
      {
      RemoteErr.sendErrorMsg(response, status, errmsg, runCode, details);
      }


   public void sendErrorResponse(Document faultXML)
						 throws IOException
      {
      RemoteErr.sendErrorMsg(response, faultXML);
      }


   /**
    * Returns false after a failure has been handed to RemoteErr.sendErrorMsg (400 for a wrong
    * content type, 423 for a transform failure), so callers must not write another response. A
    * zero or unknown length returns true with inXML null.
    */
   protected boolean getInXML(Source xslt) throws IOException
      {
      // Cleared first so that a failed or empty read leaves null rather than an earlier document.
      inXML = null;

      int i;
      int c;

      int len = request.getContentLength();
      String contentType = request.getContentType();

      if (len > 0)
         {
         // This test ignores case, unlike the test in the constructor.
         if (! contentType.equalsIgnoreCase("text/xml"))
            {
            RemoteErr.sendErrorMsg(response, HttpServletResponse.SC_BAD_REQUEST,
               "ContentType must be text/xml", "No", "Content Type was " +
               contentType);
   	    
            return false;
            }

         try
            {
            StringBuilder sb = new StringBuilder();
            // The body is read in UTF-8, the encoding that the clients' XML declaration names.
            request.setCharacterEncoding("UTF-8");
            BufferedReader in = request.getReader();
            for (i=0; i<len; i++)
               {
               c = in.read();
               if (c < 0) break;
               sb.append((char) c);
               }
            inXML = XMLUtil.mapInputXML(sb.toString(), xslt);
            return true;
            }

         catch (TransformerException e)
            {
	 RemoteErr.sendErrorMsg(response, RemoteErr.ILLEGAL_XML_MESSAGE_SYNTAX,
				null, "No", e.toString());
            return false;
            }
         }

      return true;
      }
   
   protected boolean sendOutXML(Source xslt) throws IOException
      {
      String xml = null;       // outgoing XML string

      try
         {
         xml = XMLUtil.mapOutputXML(this.outXML, xslt);
         }
      catch (TransformerException e)
         {
         RemoteErr.sendErrorMsg(response, RemoteErr.ILLEGAL_XSLT_SYNTAX, null, "No", e.getMessage());
         return false;
         }

      // The writer sends UTF-8, the encoding that the XML declaration names.
      response.setCharacterEncoding("UTF-8");
      PrintWriter out = response.getWriter();

      // A null mapping result is sent as 204 with no body.
      if (xml != null)
         {
         response.setStatus(HttpServletResponse.SC_OK);
         response.setContentType("text/xml");
         response.setContentLength(xml.getBytes(response.getCharacterEncoding()).length);
         out.print(xml);
         }
      else
         {
         response.setStatus(HttpServletResponse.SC_NO_CONTENT);
         }
      out.flush();
      // The writer is closed, so nothing more can be written to this response.
      out.close();
      return true;
      }


   } //end class RemoteServletSupport
