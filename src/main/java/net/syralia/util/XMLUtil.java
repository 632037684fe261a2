/*
 * Builds, parses and writes the Dom documents of the messages through the JAXP transformer API.
 * Parsing and writing both go through newTransformer, which gives the identity copy when no style
 * sheet is passed and the sheet's transform otherwise. A new factory and transformer are made on
 * every call, so no transformer state carries over from one message to the next. mapOutputXML
 * answers null for a null document instead of failing, and getElementText joins the text of all
 * descendants, not only the node's own text.
 */
package net.syralia.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Helpers for building, parsing and writing the XML messages.
 */
public class XMLUtil
{
    /**
     * @return A new, empty Dom document.
     */
    public static Document newDocument()
    {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            // The checked configuration exception is wrapped in an unchecked one, so callers of
            // newDocument need no throws clause.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Parse XML text into a Dom document, through the style sheet when one is given.
     * @throws TransformerException when the text is not well-formed XML or the style sheet fails.
     */
    public static Document mapInputXML(String xml, Source xslt)
        throws TransformerException
    {
        DOMResult result = new DOMResult();
        // The XML text is read as a stream and the result lands in a DOMResult that has no node of
        // its own, so the transformer creates a new Document; the cast below relies on that. Text
        // that is not well-formed makes transform throw a TransformerException.
        newTransformer(xslt).transform(new StreamSource(new StringReader(xml)), result);
        return (Document)result.getNode();
    }

    /**
     * Write a Dom document as XML text, through the style sheet when one is given.
     * @return The text, or null for a null document.
     */
    public static String mapOutputXML(Document doc, Source xslt)
        throws TransformerException
    {
        if (doc == null) {
            return null;
        }
        StringWriter text = new StringWriter();
        newTransformer(xslt).transform(new DOMSource(doc), new StreamResult(text));
        return text.toString();
    }

    /**
     * @return The text inside the node and all its descendants.
     */
    public static String getElementText(Node node)
    {
        return node.getTextContent();
    }

    // The identity transform when no style sheet is given.
    private static Transformer newTransformer(Source xslt)
        throws TransformerException
    {
        TransformerFactory factory = TransformerFactory.newInstance();
        // A style sheet that does not compile fails here with a TransformerConfigurationException,
        // before any input is read.
        return xslt == null ? factory.newTransformer() : factory.newTransformer(xslt);
    }
}
