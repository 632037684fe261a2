package net.syralia.appproto;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import net.syralia.util.XMLUtil;
import net.syralia.util.lang.XMLencode;

import org.w3c.dom.Document;

/**
 * Codes and messages for request errors.
 *
 * Errors are organized into codes, each with associated text.
 */

public class RemoteErr
{

    public static final String RUN_YES   = "Yes";
    public static final String RUN_NO    = "No";
    public static final String RUN_MAYBE = "Maybe";

    /**
     * Codes in this range are consecutive from 420, and a code's text is msg400[code - first400].
     * For example, MISSING_ARGUMENT is 424 and maps to msg400[4]. A new code must take the next
     * number and add its text at the same index.
     */
    protected final static int first400 = 420;
    public final static int UNRECOGNIZED_DEVICE_ID = first400;
    public final static int UNRECOGNIZED_USER_ID   = first400 + 1;
    public final static int UNRECOGNIZED_GROUP_ID  = first400 + 2;
    public final static int ILLEGAL_XML_MESSAGE_SYNTAX = first400 + 3;
    public final static int MISSING_ARGUMENT = first400 + 4;
    public final static int UNRECOGNIZED_ARGUMENT_VALUE = first400 + 5;
    public final static int UNAUTHORIZED_REQUEST     = first400 + 6;

    protected final static String[] msg400 = {
        "Unrecognized Device ID",
        "Unrecognized User ID",
        "Unrecognized Group ID",
        "Illegal XML Message Syntax",
        "Missing Argument",
        "Unrecognized Argument Value",
        "Request not Authorized"
    };

    /**
     * Same layout as the 400 range: ILLEGAL_XSLT_SYNTAX is 520 and maps to msg500[0].
     */
    protected final static int first500 = 520;
    public final static int ILLEGAL_XSLT_SYNTAX = first500;

    protected final static String[] msg500 = {
        "Illegal XSLT Style Sheet Syntax",
    };


    /**
     * Get the text messaged associated with the specified error code, or return
     * an empty string.
     */
    public static String getErrMsg(int errcode) {
        // The bound comes from the table length, so codes outside both tables, such as a plain
        // 404, get the empty string.
        if (errcode >= first400 && errcode < first400 + msg400.length) {
            return msg400[errcode-first400];
        }
        if (errcode >= first500 && errcode < first500 + msg500.length) {
            return msg500[errcode-first500];
        }

        return "";
    }


    /**
     * This is a conveniences method that outputs an XML error message of
     * the following form with HTTP status 500:
     * <pre>
     *      <fault>
     *         <errmsg>...</errmsg>
     *         <runcode>...</runcode>
     *         <details>...</details>
     *      </fault>
     * </pre>
     *
     * If no error message is given, the text from the table above for the
     * error code is used.
     */
    public static void sendErrorMsg(HttpServletResponse cres,
            int errcode,
            String errmsg, String runcode, String details)
    throws IOException
    {

        StringBuilder sb = new StringBuilder();
        // For a code with no table entry this fallback is still empty, and the errmsg element is
        // written with no text.
        if (errmsg == null || errmsg.equals("")) {
            errmsg = RemoteErr.getErrMsg(errcode);
        }
        if (details == null) {
            details = "";
        }

        sb.append("<fault>\r\n");
        sb.append("   <errmsg>");
        sb.append(XMLencode.encode(errmsg));
        sb.append("</errmsg>\r\n");

        sb.append("   <runcode>");
        // The runcode is written without XML encoding, unlike errmsg and details. A null runcode
        // is written as the text "null".
        sb.append(runcode);
        sb.append("</runcode>\r\n");

        sb.append("   <details>");
        sb.append(XMLencode.encode(details));
        sb.append("</details>\r\n");
        sb.append("</fault>\r\n");

        // send the error text as a response to the client
        cres.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
        cres.setContentType("text/xml");
        // The length counts the bytes of the charset that the writer uses.
        cres.setContentLength(sb.toString().getBytes(cres.getCharacterEncoding()).length);
        cres.getWriter().print(sb.toString());

    }

    /**
     * Output an XML error document with HTTP status 500. The document may
     * have any root element name. If it cannot be serialized, an HTTP error
     * is sent instead.
     */
    public static void sendErrorMsg(HttpServletResponse cres, Document failure)
    throws IOException
    {
        // The status is set before serializing, so a null or empty payload still yields a 500,
        // just with no body.
        cres.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);

        String payload;
        try {
            payload = XMLUtil.mapOutputXML(failure, null);
            if (payload != null && payload.length() > 0) {
                cres.setContentType("text/xml");
                cres.setContentLength(payload.getBytes(cres.getCharacterEncoding()).length);
                cres.getWriter().print(payload);
            }
        } catch (TransformerException ex)
        {
            // Nothing has been written to the response when the transform throws, so sendError can
            // still replace the status and body.
            cres.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR,
                           "Exception " + ex.getMessage());
        }
    }


} //class
