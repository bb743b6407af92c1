/*
 * Pairs the file-based retriever configuration type with the retriever class that serves it, so
 * that class can be found from a configuration.
 */
package com.tibco.ep.security.crypto;

/**
 * Binds {@link FileMasterSecretRetrieverConfig} to {@link FileMasterSecretRetriever}.
 */
public final class FileMasterSecretRetrieverInfoProvider implements MasterSecretRetrieverInfoProvider {

    @Override
    public Class<? extends MasterSecretRetrieverConfig> getRetrieverConfigInterface() {
        // The interface returned here is the key that a configuration's type is matched against.
        return FileMasterSecretRetrieverConfig.class;
    }

    @Override
    public Class<? extends MasterSecretRetriever> getRetrieverImplClass() {
        return FileMasterSecretRetriever.class;
    }
}
