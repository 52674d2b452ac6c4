/*
 * A static wrapper over one SLF4J logger that writes only when debug is enabled for it. A message
 * alone goes out at DEBUG, and a message with a throwable goes out at WARN; both two-argument
 * methods behave this way.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfiDocLogger{

    protected static final transient Logger LOG = LoggerFactory.getLogger(ConfiDocLogger.class);

    public static void log(String message, Throwable e) {
        if (LOG.isDebugEnabled()) {
            if (e == null) {
                LOG.debug(message);
            } else {
                LOG.warn(message, e);
            }
        }
    }

    public static void logWarnOnDebug(String message, Throwable e) {
        if (isDebugEnabled()) {
            if (e == null) {
                LOG.debug(message);
            } else {
                LOG.warn(message, e);
            }
        }
    }

    /**
     * Same as passing a null throwable, so the message is logged at DEBUG only.
     */
    public static void log(String message) {
        log(message, null);
    }

    public static boolean isDebugEnabled() {
        return LOG.isDebugEnabled();
    }
}
