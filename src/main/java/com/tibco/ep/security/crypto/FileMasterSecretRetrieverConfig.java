package com.tibco.ep.security.crypto;

import java.nio.file.Path;

/**
 * Configuration of the {@link FileMasterSecretRetriever}.
 */
public interface FileMasterSecretRetrieverConfig extends MasterSecretRetrieverConfig {

    /**
     * @return the key file holding the master secret
     */
    Path getMasterSecretFile();
}
