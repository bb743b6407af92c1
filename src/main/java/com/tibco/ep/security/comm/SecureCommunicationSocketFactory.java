/*
 * Decorates a client socket factory so that every socket from every creation overload gets one
 * shared SSLParameters before it is returned. The configuration thus reaches plain connects,
 * layered sockets and unconnected sockets alike, and the default cipher suites it reports match
 * what those sockets enable.
 */
package com.tibco.ep.security.comm;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory whose sockets all carry the configured SSL parameters.
 */
class SecureCommunicationSocketFactory extends SSLSocketFactory
{
    private final SSLSocketFactory wrapped;
    private final SSLParameters sslParams;

    SecureCommunicationSocketFactory(SSLSocketFactory wrapped, SSLParameters sslParams)
    {
        this.wrapped = wrapped;
        this.sslParams = sslParams;
    }

    private Socket configure(Socket socket)
    {
        ((SSLSocket) socket).setSSLParameters(sslParams);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        // This returns the configured suites instead of the wrapped defaults, keeping the report
        // consistent with the sockets.
        return sslParams.getCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        // Only the supported set comes from the wrapped factory, because configuration narrows
        // what is enabled, not what the provider supports.
        return wrapped.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException
    {
        // An unconnected socket is configured now, so a later connect and handshake use the
        // parameters.
        return configure(wrapped.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        // This layers TLS over an already connected socket s; autoClose decides whether closing
        // the TLS socket also closes s.
        return configure(wrapped.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(Socket s, InputStream consumed, boolean autoClose) throws IOException
    {
        // The variant gets bytes already read from s through consumed, and those bytes are
        // replayed into the handshake.
        return configure(wrapped.createSocket(s, consumed, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return configure(wrapped.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return configure(wrapped.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return configure(wrapped.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return configure(wrapped.createSocket(address, port, localAddress, localPort));
    }
}
