package com.norsavia.utils;

import org.apache.logging.log4j.Logger;

/**
 * Static access to the logger that the running program has handed over.
 */
public class GriffinLogger
{
    private static Logger appEngineLogger;

    public static void setAppEngineLogger(Logger logger)
    {
        appEngineLogger = logger;
    }

    public static void error(String message)
    {
        // Throws NullPointerException until setAppEngineLogger has been called.
        appEngineLogger.error(message);
    }
}
