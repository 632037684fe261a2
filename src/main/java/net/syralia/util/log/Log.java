/*
 * Writes each message as one line on System.err, prefixed with the runtime class name of the
 * source. The four-argument form adds "[level/category]", so log(x, "m", 4, 2) prints "Name [4/2]:
 * m".
 */
package net.syralia.util.log;

/**
 * Writes log messages on System.err, each prefixed with the class of its source.
 */
public class Log
{
    public static void log(Object source, String msg)
    {
        System.err.println(source.getClass().getName() + ": " + msg);
    }

    /**
     * @param level How serious the message is.
     * @param category The area the message belongs to.
     */
    public static void log(Object source, String msg, int level, int category)
    {
        System.err.println(source.getClass().getName() + " [" + level + "/" + category + "]: " + msg);
    }
}
