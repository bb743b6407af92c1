package com.tibco.ep.security.comm;

/**
 * Secure communication configuration of a client.
 */
public interface SecureCommunicationClientConfig extends SecureCommunicationConfig {
}
