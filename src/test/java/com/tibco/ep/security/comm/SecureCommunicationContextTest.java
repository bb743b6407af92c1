/*
 * Exercises SecureCommunicationContext end to end over loopback TLS connections. A single
 * background thread plays the server: it accepts one connection, completes the handshake, and
 * reports the client certificate subject through a future. The tests cover mutual authentication
 * with a store password encrypted by the master secret manager, refusal of a client that presents
 * no certificate, and how included cipher suites and protocols are filtered down to supported
 * entries or to defaults minus the excluded patterns. They also check that the context cannot be
 * created when no configured protocol is supported.
 */
package com.tibco.ep.security.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.FileMasterSecretRetrieverConfig;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stores in src/test/resources/tls were made once with:
 * <pre>
 * keytool -genkeypair -keystore server.p12 -storetype PKCS12 -storepass password -alias server -keyalg RSA -keysize 2048 -validity 20000 -dname CN=localhost -ext SAN=ip:127.0.0.1,dns:localhost
 * keytool -genkeypair -keystore client.p12 -storetype PKCS12 -storepass password -alias alice -keyalg RSA -keysize 2048 -validity 20000 -dname CN=alice
 * keytool -exportcert -keystore server.p12 -storepass password -alias server -file server.cer
 * keytool -exportcert -keystore client.p12 -storepass password -alias alice -file alice.cer
 * keytool -importcert -noprompt -keystore trust.p12 -storetype PKCS12 -storepass password -alias server -file server.cer
 * keytool -importcert -noprompt -keystore trust.p12 -storetype PKCS12 -storepass password -alias alice -file alice.cer
 * </pre>
 */
class SecureCommunicationContextTest {

    /**
     * One thread is enough because each test accepts exactly one connection.
     */
    private static final ExecutorService SERVER = Executors.newSingleThreadExecutor();

    @AfterAll
    static void stopServer() {
        // shutdownNow interrupts a server task still waiting, so a failed test cannot keep the
        // thread alive.
        SERVER.shutdownNow();
    }

    /**
     * Accepts one connection and completes the handshake; the future gives the client's certificate subject.
     */
    private static Future<Principal> acceptOne(SSLServerSocket serverSocket) {
        return SERVER.submit(() -> {
            try (SSLSocket socket = (SSLSocket) serverSocket.accept()) {
                // The explicit handshake makes a server-side failure show up as the future's
                // exception instead of a later read error.
                socket.startHandshake();
                return socket.getSession().getPeerPrincipal();
            }
        });
    }

    @Test
    void clientAndServerCompleteHandshakeWithClientCertificate(@TempDir Path dir) throws Exception {
        Path keyFile = Files.write(dir.resolve("master.key"), new byte[16]);
        // The singleton is swapped out for the test and restored in finally, so other code keeps
        // the manager it had.
        MasterSecretManager previous = MasterSecretManager.clearInstance();
        try {
            MasterSecretManager.getInstance().init((FileMasterSecretRetrieverConfig) () -> keyFile);
            TestSecureCommunicationConfig.Server serverConfig = new TestSecureCommunicationConfig.Server();
            serverConfig.requireClientAuthentication = true;
            // The store password is given encrypted, so the context must decrypt it through the
            // initialized manager to open the key store; the assert confirms the value carries the
            // encrypted form's prefix.
            serverConfig.keyStorePassword = MasterSecretManager.getInstance().encrypt("password".getBytes(StandardCharsets.UTF_8));
            assertTrue(serverConfig.keyStorePassword.startsWith("#!!"));

            try (SSLServerSocket serverSocket = (SSLServerSocket) new SecureCommunicationContext(serverConfig).getServerSocketFactory()
                    .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                // Client authentication reached the socket through the factory's SSLParameters.
                assertTrue(serverSocket.getNeedClientAuth());
                Future<Principal> peer = acceptOne(serverSocket);

                try (SSLSocket client = (SSLSocket) new SecureCommunicationContext(new TestSecureCommunicationConfig.Client(true))
                        .getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort())) {
                    client.startHandshake();
                    // The server identity is the subject given in the key-generation commands
                    // above.
                    assertEquals("CN=localhost", client.getSession().getPeerPrincipal().getName());
                }
                // The client's subject on the server side proves a certificate was presented; the
                // timeout stops a broken handshake from hanging the test.
                assertEquals("CN=alice", peer.get(30, TimeUnit.SECONDS).getName());
            }
        } finally {
            MasterSecretManager.restoreInstance(previous);
        }
    }

    @Test
    void clientWithoutCertificateIsRefusedWhenServerRequiresOne() throws Exception {
        TestSecureCommunicationConfig.Server serverConfig = new TestSecureCommunicationConfig.Server();
        serverConfig.requireClientAuthentication = true;

        try (SSLServerSocket serverSocket = (SSLServerSocket) new SecureCommunicationContext(serverConfig).getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<Principal> peer = acceptOne(serverSocket);

            try (SSLSocket client = (SSLSocket) new SecureCommunicationContext(new TestSecureCommunicationConfig.Client(false))
                    .getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort())) {
                // SSLHandshakeException is an IOException, so any handshake refusal satisfies
                // this.
                assertThrows(IOException.class, client::startHandshake);
            }
            // The server task's SSLException arrives wrapped by the future.
            ExecutionException refused = assertThrows(ExecutionException.class, () -> peer.get(30, TimeUnit.SECONDS));
            assertTrue(refused.getCause() instanceof SSLException, refused.getCause().toString());
        }
    }

    @Test
    void explicitIncludesKeepSupportedEntriesInOrderAndDefaultsLoseExcludedSuites() throws Exception {
        TestSecureCommunicationConfig.Server explicit = new TestSecureCommunicationConfig.Server();
        // The list holds an unknown suite and a duplicate. Filtering drops both and keeps
        // first-seen order, which yields the two suites below.
        explicit.includedCipherSuites = new String[] { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "NO_SUCH_SUITE",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" };
        // The unsupported protocol is dropped and only TLSv1.2 stays.
        explicit.includedProtocols = new String[] { "TLSv1.2", "SSLv9" };
        String[] expectedSuites = { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" };

        SSLContext context = new SecureCommunicationContext(explicit);
        assertArrayEquals(expectedSuites, context.getDefaultSSLParameters().getCipherSuites());
        assertArrayEquals(new String[] { "TLSv1.2" }, context.getDefaultSSLParameters().getProtocols());
        // The server socket factory reports the configured suites, matching the sockets it
        // creates.
        assertArrayEquals(expectedSuites, context.getServerSocketFactory().getDefaultCipherSuites());
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
            assertArrayEquals(expectedSuites, socket.getEnabledCipherSuites());
            assertArrayEquals(new String[] { "TLSv1.2" }, socket.getEnabledProtocols());
        }
        // Engines get the same parameters; this config does not ask for client authentication, and
        // the engine does not require it.
        SSLEngine engine = context.createSSLEngine("localhost", 443);
        assertArrayEquals(expectedSuites, engine.getEnabledCipherSuites());
        assertFalse(engine.getNeedClientAuth());

        // With no includes, the result is the provider defaults minus every suite that an excluded
        // pattern matches as a whole string.
        String[] defaults = new SecureCommunicationContext(new TestSecureCommunicationConfig.Server()).getDefaultSSLParameters().getCipherSuites();
        assertTrue(defaults.length > 0);
        assertTrue(Arrays.asList(defaults).contains("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"));
        for (String suite : defaults) {
            for (String pattern : SecureCommunicationContextSPI.DEFAULT_EXCLUDED_CIPHER_SUITE_PATTERNS) {
                assertFalse(Pattern.matches(pattern, suite), suite + " matches " + pattern);
            }
        }
    }

    @Test
    void onlyUnsupportedProtocolsFailContextCreation() {
        TestSecureCommunicationConfig.Server config = new TestSecureCommunicationConfig.Server();
        // When none of the listed protocols is supported, nothing remains to enable, so
        // construction must fail.
        config.includedProtocols = new String[] { "SSLv9", "TLSv0.1" };

        SecurityRuntimeException e = assertThrows(SecurityRuntimeException.class, () -> new SecureCommunicationContext(config));
        assertEquals(SecurityMessageBundle.CUSTOM_SSL_CONTEXT_CREATE_ERROR, e.getMessage());
        // The cause's message names the config, which identifies the failing configuration.
        assertTrue(e.getCause().getMessage().contains(config.getName()), e.getCause().getMessage());
    }
}
