/*
 * Escapes the five XML markup characters by chained string replacement, for text that is put into
 * XML by hand instead of through a Dom.
 */
package net.syralia.util.lang;

/**
 * Escapes text that is written into XML by hand.
 */
public class XMLencode
{
    /**
     * @return The text with the markup characters replaced by their entities. "&" goes first so
     *         that the entities added after it are not escaped again.
     */
    public static String encode(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                   .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
