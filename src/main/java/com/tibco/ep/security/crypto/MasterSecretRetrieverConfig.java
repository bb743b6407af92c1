package com.tibco.ep.security.crypto;

/**
 * Marker for the configuration of a {@link MasterSecretRetriever}.
 */
public interface MasterSecretRetrieverConfig {
}
