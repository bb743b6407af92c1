package com.tibco.ep.security.crypto;

import com.tibco.ep.security.SecurityRuntimeException;

/**
 * Fetches the master secret for the {@link MasterSecretManager}. Implementations need a
 * no-argument constructor and are bound to their configuration type through a
 * {@link MasterSecretRetrieverInfoProvider}.
 */
public abstract class MasterSecretRetriever {

    /**
     * Prepares the retriever with its configuration.
     */
    public abstract void init(MasterSecretRetrieverConfig config) throws SecurityRuntimeException;

    /**
     * Releases what init acquired.
     */
    public abstract void deinit();

    /**
     * @return true if a master secret is available
     */
    public abstract boolean hasMasterSecret();

    /**
     * @return the master secret
     */
    public abstract byte[] getMasterSecret();
}
