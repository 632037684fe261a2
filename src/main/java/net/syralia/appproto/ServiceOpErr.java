package net.syralia.appproto;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import net.syralia.util.XMLUtil;

import org.w3c.dom.Document;

// *************************************************************
/**
 * <code>ServiceOpErr</code> handles common errors and error
 * message formats for HTTP responses returned from the
 * HTTP operations defined by the restful service.
 * <p>
 * Adds errmsg, runcode and details XML arguments to the usual <b>status</b>
 * line of a REST HTTP response.
 */
// *************************************************************
public class ServiceOpErr
   {
   /**
    * These are the values of the runcode element. RUN_MAYBE is what getRunCode in ServiceDOM
    * returns when a response has none.
    */
   public static final String RUN_YES    = "Yes"; // safe to run again
   public static final String RUN_NO     = "No";  // NOT safe to run again
   public static final String RUN_MAYBE  = "Maybe";


   // Client Error Requests 4xx
   // Error codes defined by this class must all be in the range 420 through 499.
   protected static final int first400 = 420;
   /**
    * Each code is first400 plus its index in msg400, so the array order must match these
    * constants. A new code needs its message at the same index. For example, 427 MISSING_ARGUMENT
    * maps to msg400[7], "Missing Argument".
    */
   public static final int UNRECOGNIZED_DEVICE_ID = first400;
   public static final int UNRECOGNIZED_USER_ID = first400 + 1;
   public static final int UNRECOGNIZED_GROUP_ID = first400 + 2;
   public static final int UNRECOGNIZED_SERVICE_PROVIDER = first400 + 3;
   public static final int UNRECOGNIZED_SERVICE_OPERATION = first400 + 4;

   public static final int ILLEGAL_XML_MESSAGE_SYNTAX = first400 + 5;

   public static final int DEVICE_REGISTERED_WITH_OTHER_SERVICE_PROVIDER = first400 + 6;

   // service methods in general
   public static final int MISSING_ARGUMENT = first400 + 7;
   public static final int UNRECOGNIZED_ARGUMENT_VALUE = first400 + 8;

   public static final int PHOTO_SERVER_UNAVAILABLE = first400 + 9;

   protected static final String[] msg400 =
      {
      "Unrecognized Device ID",
      "Unrecognized User ID",
      "Unrecognized Group ID",
      "Unrecognized Service Provider",
      "Unrecognized Service Operation",
      "Illegal XML Message Syntax",
      "Device Registered with Other Service Provider",
      "Missing Argument",
      "Unrecognized Argument Value",
      "Photo Server Unavailable"
      };

   // Server Error Responses 5xx
   // Error codes defined by this class must all be in the range 520 through 599.
   protected static final int first500 = 520;

   // 520 XSL Transformation Exception
   public static final int ILLEGAL_XSLT_SYNTAX = first500;

   /**
    * Indexed by status minus first500, so 520 maps to msg500[0].
    */
   protected static final String[] msg500 =
      {
      "Illegal XSLT Style Sheet Syntax",
      };

   // *************************************************************
   /**
     * Get the standard error message for a status code.
     *
     */
   public static String getErrMsg(int status)
      {
      // A status outside both defined ranges, such as 404 or 521, gives "".
      if (status >= first400 && status < first400 + msg400.length)
         return msg400[status - first400];
      else
         if (status >= first500 && status < first500 + msg500.length)
            return msg500[status - first500];
         else
            return "";
      } //end getErrMsg()


   // *************************************************************
   /**
     * Error response, with error status code and error message. See <A HREF = "ServiceOpErr.html">ServiceOpErrs</A>.
     * <P>Example XML response body:
     * <pre>
     *    &lt;fault&gt;
     *       &lt;errmsg&gt;my error message&lt;/errmsg&gt;
     *       &lt;runcode&gt;No&lt;/runcode&gt;
     *       &lt;details&gt;additional optional text&lt;/details&gt;
     *    &lt;/fault&gt;
     * </pre>
     */
   public static void sendErrorMsg(HttpServletResponse res, int status, String errMsg, String runCode, String details)
         throws IOException
      {
         StringBuilder sb = new StringBuilder();

         // A null or empty message is replaced by the standard text, which is still "" for an
         // undefined status.
         if (errMsg == null || errMsg.equals("")) errMsg = ServiceOpErr.getErrMsg(status);
         if (details == null) details = "";

         sb.append("<fault>\r\n");
         sb.append("   <errmsg>" + escapeXml(errMsg) + "</errmsg>\r\n");
         // runCode gets no default. A null value is written as the text "null" by string
         // concatenation.
         sb.append("   <runcode>" + escapeXml(runCode) + "</runcode>\r\n");
         sb.append("   <details>" + escapeXml(details) + "</details>\r\n");
         sb.append("</fault>\r\n");
         res.setStatus(status);
         res.setContentType("text/xml");
         // The length counts the bytes of the charset that the writer uses.
         res.setContentLength(sb.toString().getBytes(res.getCharacterEncoding()).length);
         try {
             PrintWriter out = res.getWriter();
             out.print(sb.toString());
         } catch (IOException ioe) {
             // A failure to get the writer falls back to a plain 500 sent through sendError.
             res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           "Exception " + ioe.getMessage());
         }
      } //end sendErrorMsg(HttpServletResponse, int, String, String, String)


   // Escapes XML markup characters in element text; null stays null.
   private static String escapeXml(String text)
      {
      if (text == null) return null;
      // "&" is replaced first so that the entities added by the later replacements are not escaped
      // again. For example, "a<b & c" becomes "a&lt;b &amp; c".
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
      }


   // *************************************************************
   /**
     * Error response, from DOM document. See <A HREF = "ServiceOpErr.html">ServiceOpErrs</A>.
     * The document is written as the response body if it maps to non-empty XML.
     */
   public static void sendErrorMsg(HttpServletResponse res,
                                   int status,
                                   Document document) throws IOException
      {
         // The status is set before mapping, so an empty document or a transform failure still
         // sends the status, with no body.
         res.setStatus(status);
         try {
         String xml = XMLUtil.mapOutputXML(document, null);
         if (xml != null && xml.length() > 0)
            {
            res.setContentType("text/xml");
            res.setContentLength(xml.getBytes(res.getCharacterEncoding()).length);
            PrintWriter out = res.getWriter();
            out.print(xml);
            } //end if
         } catch (IOException ioe) {
             res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           "Exception " + ioe.getMessage());
         } catch (TransformerException te) {
             // do nothing with this error
         }
      } //end sendErrorMsg(HttpServletResponse, int, Document)


   } //end class ServiceOpErr
