/*
 * Offers a java.security.Provider named SunJSSE with the running Java specification version;
 * unlike the JDK's former class, it registers no TLS services of its own.
 */
package com.sun.net.ssl.internal.ssl;

/**
 * STAND-IN for the JDK's old JSSE provider class, which left the JDK in Java 13.
 *
 * It does no TLS work of its own. It bears the name of the JDK's own JSSE provider, so
 * RemoteMessage.init finds that provider registered already, and the JDK's provider does the work.
 */
public final class Provider
    extends java.security.Provider
{
    public Provider()
    {
        super("SunJSSE", System.getProperty("java.specification.version"),
              "Stand-in naming the JDK's JSSE provider");
    }
}
