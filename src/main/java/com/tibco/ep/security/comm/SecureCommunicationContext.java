/*
 * An SSLContext whose behaviour comes entirely from a SecureCommunicationContextSPI built from the
 * configuration. Besides the standard factories it offers a socket factory that also checks the
 * peer's identity with an endpoint identification algorithm.
 */
package com.tibco.ep.security.comm;

import com.tibco.ep.security.SecurityRuntimeException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLContext built from a secure communication configuration. Its socket factories, server
 * socket factories and engines carry the configured protocols, cipher suites and client
 * authentication setting.
 */
public class SecureCommunicationContext extends SSLContext
{
    private final SecureCommunicationContextSPI spi;

    /**
     * @param secureCommConfig client or server configuration, must not be null
     * @throws SecurityRuntimeException the context cannot be created from the configuration
     */
    public SecureCommunicationContext(SecureCommunicationConfig secureCommConfig) throws SecurityRuntimeException
    {
        this(new SecureCommunicationContextSPI(secureCommConfig));
    }

    private SecureCommunicationContext(SecureCommunicationContextSPI spi)
    {
        // The private constructor lets one SPI instance be both handed to SSLContext and kept in
        // the field; the public constructor could not build it once and use it twice.
        super(spi, spi.getProvider(), spi.getProtocol());
        this.spi = spi;
    }

    /**
     * @param endpointIdentificationAlgorithm e.g. "HTTPS" to check host names
     * @return a socket factory whose sockets also check the peer's identity with the algorithm
     */
    public SSLSocketFactory getSocketFactory(String endpointIdentificationAlgorithm)
    {
        // The SPI builds the factory, so the sockets carry the same configured parameters as those
        // from getSocketFactory().
        return spi.engineGetSocketFactory(endpointIdentificationAlgorithm);
    }
}
