/*
 * One unchecked exception type that every security failure in the package is reported as, with or
 * without an underlying cause.
 */
package com.tibco.ep.security;

/**
 * Unchecked exception for all security failures.
 */
public class SecurityRuntimeException extends RuntimeException {

    /**
     * A fixed serial version keeps serialized instances compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the error message
     */
    public SecurityRuntimeException(final String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param cause the underlying failure
     */
    public SecurityRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
