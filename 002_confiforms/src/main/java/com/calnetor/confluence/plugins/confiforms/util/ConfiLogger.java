/*
 * Static wrapper around one SLF4J logger for the plugin. Plain messages are written at debug level
 * only when debug is enabled, while messages with a throwable go to error or warn. logWarnOnDebug
 * drops even warnings unless debug is on. Helpers also report heap use and describe a rendering
 * context.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfiLogger {
    protected final static transient Logger LOG = LoggerFactory.getLogger(ConfiLogger.class);


    /**
     * A null throwable means a routine debug message; a non-null one is logged at error with its
     * stack trace whatever the debug setting.
     */
    public static void log(String message, Throwable e) {
        if (e == null) {
            if (isDebugEnabled()) {
                LOG.debug(message);
            }
        } else {
            LOG.error(message, e);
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

    public static void logWarn(String message, Throwable e) {
        if (e == null) {
            if (isDebugEnabled()) {
                LOG.debug(message);
            }
        } else {
            LOG.warn(message, e);
        }
    }
    public static void logWarn(String message) {
        LOG.warn(message);
    }

    public static void logInfo(String message) {
        LOG.info(message);
    }

    public static void log(String message) {
        log(message, null);
    }


    public static boolean isDebugEnabled() {
        return LOG.isDebugEnabled();
    }

    public static void logMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free; the MB figure uses integer division, so 2,000,000 bytes
        // reports as 1 MB.
        long usedBytes = runtime.totalMemory() - runtime.freeMemory();
        ConfiLogger.log("Current memory usage: " + (usedBytes / 1024 / 1024) + " MB (in bytes: " + usedBytes + " from total available: " + runtime.totalMemory() + ")");
    }

    /**
     * Returns an empty string for a null context; content with no entity, such as a template, gets
     * a placeholder id in the text.
     */
    public static String logContextDetails(ConversionContext conversionContext) {
        if (conversionContext != null) {
            ContentEntityObject entity = conversionContext.getEntity();
            if (entity != null) {
                return "[content id = '" + entity.getId() + "', output type = '" + conversionContext.getOutputType() + "']. Conversion context = {" +
                        GeneralUtils.dumpContextDetails(conversionContext) + "}";
            } else {
                return "[content id = template?, output type = '" + conversionContext.getOutputType() + "']. Conversion context = {" +
                        GeneralUtils.dumpContextDetails(conversionContext) + "}";
            }
        }
        return "";
    }

    public static boolean isTraceEnabled() {
        return LOG.isTraceEnabled();
    }
}
