/*
 * Stand-in for the platform's com.tibco.ep.dtm.logging.InternalErrorException, which this
 * library runs inside of and which is not served by any registry.
 */
package com.tibco.ep.dtm.logging;

/**
 * Unchecked exception for errors that should never happen.
 */
public class InternalErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the error message
     * @param cause the underlying failure
     */
    public InternalErrorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
