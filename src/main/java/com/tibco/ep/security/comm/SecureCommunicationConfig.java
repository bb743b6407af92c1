package com.tibco.ep.security.comm;

/**
 * Configuration of secure communication: the stores, their passwords and how protocols and cipher
 * suites are narrowed. Passwords are given in clear text or encrypted by the
 * {@link com.tibco.ep.security.crypto.MasterSecretManager}.
 */
public interface SecureCommunicationConfig {

    /**
     * @return the name of this configuration
     */
    String getName();

    /**
     * @return the key store file path
     */
    String getKeyStore();

    /**
     * @return the key store type, e.g. PKCS12
     */
    String getKeyStoreType();

    /**
     * @return the key store password
     */
    String getKeyStorePassword();

    /**
     * @return the private key password, or null to use the key store password
     */
    String getKeyPassword();

    /**
     * @return the trust store file path
     */
    String getTrustStore();

    /**
     * @return the trust store type, e.g. PKCS12
     */
    String getTrustStoreType();

    /**
     * @return the trust store password
     */
    String getTrustStorePassword();

    /**
     * @return true if the peer must authenticate with a certificate
     */
    boolean isRequireClientAuthentication();

    /**
     * @return the cipher suites to use, or null for the defaults
     */
    String[] getIncludedCipherSuites();

    /**
     * @return the patterns of cipher suites not to use, or null for the defaults
     */
    String[] getExcludedCipherSuitePatterns();

    /**
     * @return the protocols to use, or null for the defaults
     */
    String[] getIncludedProtocols();

    /**
     * @return the patterns of protocols not to use, or null for the defaults
     */
    String[] getExcludedProtocolPatterns();
}
