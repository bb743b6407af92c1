/*
 * Supplies TLS settings for tests, backed by PKCS12 stores found on the classpath under /tls. The
 * settings are public mutable fields, and every getter returns its field directly, so a test can
 * change a setting after construction and before it builds a context from the object. Server sets
 * the key store and exposes the user name search path. Client sets the client-authentication flag
 * and chooses its key store together. The static store method turns a store name into a file
 * system path.
 */
package com.tibco.ep.security.comm;

import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

/**
 * Secure communication configurations over the test stores in src/test/resources/tls.
 */
public class TestSecureCommunicationConfig implements SecureCommunicationConfig {

    /**
     * No default value; each subclass constructor sets it, and a Client built without a
     * certificate leaves it null.
     */
    public String keyStore;
    public String keyStorePassword = "password";
    /**
     * Set when the object is constructed, so every instance, whether Server or Client, uses the
     * same trust store.
     */
    public String trustStore = store("trust");
    public boolean requireClientAuthentication;
    public String[] includedCipherSuites;
    public String[] includedProtocols;
    /**
     * Each instance gets its own array from this initializer, so a test that replaces the array on
     * one instance does not affect the others.
     */
    public String[] userNameObjectIdentifierSearchPath = { "UID", "CN" };

    /** A server configuration. */
    public static class Server extends TestSecureCommunicationConfig implements SecureCommunicationServerConfig {
        public Server() {
            keyStore = store("server");
        }

        @Override
        public String[] getUserNameObjectIdentifierSearchPath() {
            return userNameObjectIdentifierSearchPath;
        }

        @Override
        public Map<String, String> getSubjectNameElementToUserNameMapping() {
            return Collections.emptyMap();
        }
    }

    /** A client configuration; it presents alice's certificate when client authentication is required. */
    public static class Client extends TestSecureCommunicationConfig implements SecureCommunicationClientConfig {
        /**
         * A single flag drives both settings: true turns on client authentication and selects the
         * client key store, while false leaves the key store null.
         */
        public Client(boolean withCertificate) {
            requireClientAuthentication = withCertificate;
            keyStore = withCertificate ? store("client") : null;
        }
    }

    /**
     * @return the file path of a test store
     */
    public static String store(String name) {
        try {
            // The leading slash makes the lookup start at the classpath root rather than this
            // class's package; the URL to URI to Path conversion yields a real file path only when
            // the resource is a plain file on disk.
            return Paths.get(TestSecureCommunicationConfig.class.getResource("/tls/" + name + ".p12").toURI()).toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getName() {
        // Reports the runtime simple class name, so the two subclasses name themselves Server and
        // Client.
        return getClass().getSimpleName();
    }

    @Override
    public String getKeyStore() {
        return keyStore;
    }

    @Override
    public String getKeyStoreType() {
        return "PKCS12";
    }

    @Override
    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    @Override
    public String getKeyPassword() {
        return null;
    }

    @Override
    public String getTrustStore() {
        return trustStore;
    }

    @Override
    public String getTrustStoreType() {
        return "PKCS12";
    }

    @Override
    public String getTrustStorePassword() {
        return "password";
    }

    @Override
    public boolean isRequireClientAuthentication() {
        return requireClientAuthentication;
    }

    @Override
    public String[] getIncludedCipherSuites() {
        return includedCipherSuites;
    }

    @Override
    public String[] getExcludedCipherSuitePatterns() {
        return null;
    }

    @Override
    public String[] getIncludedProtocols() {
        return includedProtocols;
    }

    @Override
    public String[] getExcludedProtocolPatterns() {
        return null;
    }
}
