/*
 * Appends a package to the pipe-separated java.protocol.handler.pkgs system property, which
 * java.net.URL reads to find protocol handlers. The method is synchronized so two of its callers
 * cannot interleave the read and the write.
 */
package net.syralia.util.net;

/**
 * Helpers for java.net.URL.
 */
public class URLUtil
{
    private static final String HANDLER_PKGS = "java.protocol.handler.pkgs";

    /**
     * Add a package of URL protocol handlers to the java.protocol.handler.pkgs system property,
     * unless it is listed there already.
     */
    public static synchronized void addHandlerPackage(String pkg)
    {
        String pkgs = System.getProperty(HANDLER_PKGS);
        if (pkgs == null || pkgs.isEmpty()) {
            System.setProperty(HANDLER_PKGS, pkg);
        } else if (!("|" + pkgs + "|").contains("|" + pkg + "|")) {
            System.setProperty(HANDLER_PKGS, pkgs + "|" + pkg);
        }
    }
}
