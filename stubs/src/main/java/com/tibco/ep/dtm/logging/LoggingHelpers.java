/*
 * Stand-in for the platform's com.tibco.ep.dtm.logging.LoggingHelpers, which this library runs
 * inside of and which is not served by any registry. Only what this library calls is here.
 */
package com.tibco.ep.dtm.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging helper routines.
 */
public final class LoggingHelpers {

    /**
     * Audit records go to this logger at INFO level.
     */
    private static final Logger AUDIT_LOGGER = LoggerFactory.getLogger("audit");

    private LoggingHelpers() {
    }

    /**
     * Writes the text as one audit record.
     *
     * @param text the audit record
     */
    public static void audit(final String text) {
        AUDIT_LOGGER.info(text);
    }

    /**
     * Gives a throwable as text.
     *
     * @param throwable the throwable
     * @param withStackTrace true to add the stack trace
     * @param prefix text put in front, or null for none
     * @return the text
     */
    public static String throwableToString(final Throwable throwable, final boolean withStackTrace, final String prefix) {
        final StringWriter text = new StringWriter();
        if (prefix != null) {
            text.write(prefix);
        }
        if (withStackTrace) {
            throwable.printStackTrace(new PrintWriter(text));
        } else {
            text.write(throwable.toString());
        }
        return text.toString();
    }

    /**
     * Logs the throwable at debug level.
     *
     * @param logger the logger to use
     * @param throwable the throwable
     */
    public static void debug(final Logger logger, final Throwable throwable) {
        if (logger.isDebugEnabled()) {
            logger.debug(throwableToString(throwable, true, null));
        }
    }
}
