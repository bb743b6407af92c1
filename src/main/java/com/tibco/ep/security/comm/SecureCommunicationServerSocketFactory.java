/*
 * Decorates a server socket factory so that every server socket it creates gets one shared
 * SSLParameters before it is returned. Callers therefore see the configured protocols, cipher
 * suites and client authentication on every socket, whatever creation overload they use.
 */
package com.tibco.ep.security.comm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Server socket factory whose server sockets all carry the configured SSL parameters.
 */
class SecureCommunicationServerSocketFactory extends SSLServerSocketFactory
{
    private final SSLServerSocketFactory wrapped;
    private final SSLParameters sslParams;

    SecureCommunicationServerSocketFactory(SSLServerSocketFactory wrapped, SSLParameters sslParams)
    {
        this.wrapped = wrapped;
        this.sslParams = sslParams;
    }

    /**
     * The wrapped factory is an SSLServerSocketFactory, so its sockets are SSLServerSockets.
     * setSSLParameters replaces their protocols, suites and client authentication in one step.
     */
    private ServerSocket configure(ServerSocket serverSocket)
    {
        ((SSLServerSocket) serverSocket).setSSLParameters(sslParams);
        return serverSocket;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        // This reports the configured suites rather than the wrapped factory's defaults, so it
        // matches what the created sockets actually enable.
        return sslParams.getCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return wrapped.getSupportedCipherSuites();
    }

    @Override
    public ServerSocket createServerSocket() throws IOException
    {
        // Even an unbound socket is configured now, so a later bind keeps the parameters.
        return configure(wrapped.createServerSocket());
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException
    {
        return configure(wrapped.createServerSocket(port));
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException
    {
        return configure(wrapped.createServerSocket(port, backlog));
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException
    {
        return configure(wrapped.createServerSocket(port, backlog, ifAddress));
    }
}
