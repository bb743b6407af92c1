package com.tibco.ep.security.crypto;

/**
 * Binds a retriever configuration type to its retriever implementation. Implementations are found
 * through ServiceLoader.
 */
public interface MasterSecretRetrieverInfoProvider {

    /**
     * @return the configuration type
     */
    Class<? extends MasterSecretRetrieverConfig> getRetrieverConfigInterface();

    /**
     * @return the retriever bound to the configuration type
     */
    Class<? extends MasterSecretRetriever> getRetrieverImplClass();
}
