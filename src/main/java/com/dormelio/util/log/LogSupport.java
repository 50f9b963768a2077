package com.dormelio.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging helpers over java.util.logging.  Everything goes to the logger
 * named "com.dormelio": messages at INFO, errors and exceptions at SEVERE.
 */

public class LogSupport
{
    /** The logger used for all output. */
    private static final Logger logger = Logger.getLogger("com.dormelio");

    /**
     * Logs an informational message.
     *
     * @param text   The message.
     */
    public static void message(String text)
    {
        logger.info(text);
    }

    /**
     * Logs an informational message from a method of an object.
     *
     * @param src      The object logging; its class name is the source class.
     * @param method   The source method name.
     * @param text     The message.
     */
    public static void message(Object src, String method, String text)
    {
        logger.logp(Level.INFO, src.getClass().getName(), method, text);
    }

    /**
     * Logs an error message.
     *
     * @param text   The message.
     */
    public static void error(String text)
    {
        logger.severe(text);
    }

    /**
     * Logs an error message from a method of an object.
     *
     * @param src      The object logging; its class name is the source class.
     * @param method   The source method name.
     * @param text     The message.
     */
    public static void error(Object src, String method, String text)
    {
        logger.logp(Level.SEVERE, src.getClass().getName(), method, text);
    }

    /**
     * Logs an exception caught in a method of an object.
     *
     * @param src      The object logging; its class name is the source class.
     * @param method   The source method name.
     * @param t        The exception.
     * @param trace    True to include the stack trace.
     */
    public static void exception(Object src, String method, Throwable t, boolean trace)
    {
        if (trace)
            logger.logp(Level.SEVERE, src.getClass().getName(), method, t.toString(), t);
        else
            logger.logp(Level.SEVERE, src.getClass().getName(), method, t.toString());
    }

    /**
     * Logs an exception caught in a method of an object, with a message.
     *
     * @param src      The object logging; its class name is the source class.
     * @param method   The source method name.
     * @param t        The exception.
     * @param trace    True to include the stack trace.
     * @param text     The message, logged before the exception text.
     */
    public static void exception(Object src, String method, Throwable t, boolean trace,
                                 String text)
    {
        String msg = text + ": " + t;
        if (trace)
            logger.logp(Level.SEVERE, src.getClass().getName(), method, msg, t);
        else
            logger.logp(Level.SEVERE, src.getClass().getName(), method, msg);
    }
}
