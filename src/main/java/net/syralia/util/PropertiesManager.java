/*
 * Holds one shared instance that reads each setting straight from the JVM system properties on
 * every call, so a value changed with System.setProperty shows on the next read.
 */
package net.syralia.util;

/**
 * Gives the application's settings. They are the JVM's system properties (-Dname=value).
 */
public class PropertiesManager
{
    private static final PropertiesManager instance = new PropertiesManager();

    public static PropertiesManager getInstance()
    {
        return instance;
    }

    /**
     * @return The system property of that name, or def when it is not set.
     */
    public String getProperty(String name, String def)
    {
        return System.getProperty(name, def);
    }
}
