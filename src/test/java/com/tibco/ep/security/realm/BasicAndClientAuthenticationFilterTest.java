package com.tibco.ep.security.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tibco.ep.security.comm.SecureCommunicationContext;
import com.tibco.ep.security.comm.TestSecureCommunicationConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.web.filter.mgt.DefaultFilterChainManager;
import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The realm's filter in a Shiro web filter chain inside Jetty: "/uid/**" uses a server
 * configuration whose user name search path matches nothing in the test certificates.
 */
class BasicAndClientAuthenticationFilterTest {

    /**
     * The same config object is given to addRealm at startup and to removeRealm at teardown.
     */
    private static final TestRealmConfig REALM_CONFIG = new TestRealmConfig("web-realm", false, true, true);

    /**
     * Static because the setup and teardown methods are static; the connectors are kept so tests
     * can read their ports after start.
     */
    private static Server server;
    private static ServerConnector http;
    private static ServerConnector https;

    /** Answers with the name of the logged-in user. */
    private static class WhoAmIServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Prints the principal through print(Object), so the body is exactly the user name.
            response.getWriter().print(SecurityUtils.getSubject().getPrincipal());
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        ShiroRealmRegistry registry = ShiroRealmRegistry.getInstance();
        registry.addRealm(REALM_CONFIG);
        TestSecureCommunicationConfig.Server serverConfig = new TestSecureCommunicationConfig.Server();
        // serverConfig backs both the default filter and the TLS connector's SSL context.
        serverConfig.requireClientAuthentication = true;
        TestSecureCommunicationConfig.Server uidConfig = new TestSecureCommunicationConfig.Server();
        uidConfig.userNameObjectIdentifierSearchPath = new String[] { "UID" };

        DefaultFilterChainManager chains = new DefaultFilterChainManager();
        chains.addFilter("uidBasic", registry.getFilterForRealm("web-realm", uidConfig));
        chains.addFilter("authcBasic", registry.getFilterForRealm("web-realm", serverConfig));
        chains.createChain("/uid/**", "uidBasic");
        chains.createChain("/**", "authcBasic");
        PathMatchingFilterChainResolver resolver = new PathMatchingFilterChainResolver();
        resolver.setFilterChainManager(chains);
        // AbstractShiroFilter has no abstract methods, so an empty anonymous subclass is enough to
        // get an instance that is configured through setters.
        AbstractShiroFilter shiroFilter = new AbstractShiroFilter() {
        };
        // The security manager holds only the registry's "web-realm".
        shiroFilter.setSecurityManager(new DefaultWebSecurityManager(registry.getRealm("web-realm")));
        shiroFilter.setFilterChainResolver(resolver);

        server = new Server();
        // No port is set, so Jetty chooses a free one at start, and tests read it with
        // getLocalPort.
        http = new ServerConnector(server);
        http.setHost("127.0.0.1");
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setSslContext(new SecureCommunicationContext(serverConfig));
        HttpConfiguration httpsConfiguration = new HttpConfiguration();
        // SecureRequestCustomizer puts the TLS session's client certificates on the request, which
        // is where a filter can read them.
        httpsConfiguration.addCustomizer(new SecureRequestCustomizer());
        https = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(httpsConfiguration));
        https.setHost("127.0.0.1");
        server.addConnector(http);
        server.addConnector(https);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // The Shiro filter covers every path for REQUEST dispatch only, and the servlet answers
        // every path behind it.
        context.addFilter(new FilterHolder(shiroFilter), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new WhoAmIServlet()), "/*");
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
        ShiroRealmRegistry.getInstance().removeRealm(REALM_CONFIG);
    }

    /**
     * Opens a connection without connecting it, so a caller can still add headers. The connection
     * is made at getResponseCode. Credentials are sent as a Basic header, user:password encoded in
     * UTF-8 then Base64.
     */
    private static HttpURLConnection get(String path, String user, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + http.getLocalPort() + path).openConnection();
        if (user != null) {
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }

    /**
     * Used only on 200 responses, because getInputStream throws an IOException for error statuses.
     */
    private static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void basicLoginPassesAndWrongPasswordGetsChallenge() throws Exception {
        HttpURLConnection ok = get("/", "alice", "secret");
        assertEquals(200, ok.getResponseCode());
        assertEquals("alice", body(ok));

        HttpURLConnection refused = get("/", "alice", "wrong");
        assertEquals(401, refused.getResponseCode());
        // The realm named in the challenge is "authcBasic", the name the filter was registered
        // under at setup.
        assertEquals("BASIC realm=\"authcBasic\"", refused.getHeaderField("WWW-Authenticate"));
    }

    @Test
    void scriptAdminUiAndAtmosphereRequestsGetNoChallengeHeader() throws Exception {
        // The header is added after get returns, which still works because the request is not sent
        // until getResponseCode.
        HttpURLConnection xhr = get("/", null, null);
        xhr.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        assertEquals(401, xhr.getResponseCode());
        assertNull(xhr.getHeaderField("WWW-Authenticate"));

        HttpURLConnection adminUi = get("/", null, null);
        adminUi.setRequestProperty("Referer", "http://127.0.0.1/admin-ui/index.html");
        assertEquals(401, adminUi.getResponseCode());
        assertNull(adminUi.getHeaderField("WWW-Authenticate"));

        // A request carrying X-Atmosphere-Transport=close in its query gets 200 with an empty body
        // and no credentials.
        HttpURLConnection atmosphere = get("/?X-Atmosphere-Transport=close", null, null);
        assertEquals(200, atmosphere.getResponseCode());
        assertNull(atmosphere.getHeaderField("WWW-Authenticate"));
        assertEquals("", body(atmosphere));
    }

    @Test
    void clientCertificateLogsInItsUserAndUnmatchedSubjectFallsBackToBasic() throws Exception {
        // A client config with a certificate makes the TLS handshake present the client
        // certificate, so the first request logs in the certificate's user without any
        // Authorization header.
        SecureCommunicationContext client = new SecureCommunicationContext(new TestSecureCommunicationConfig.Client(true));

        HttpsURLConnection certificate = (HttpsURLConnection) new URL("https://127.0.0.1:" + https.getLocalPort() + "/").openConnection();
        certificate.setSSLSocketFactory(client.getSocketFactory());
        assertEquals(200, certificate.getResponseCode());
        assertEquals("alice", body(certificate));

        // "/uid/" goes to the UID-only filter. The certificate matches no user there, so the Basic
        // header decides, and its user is the one logged in.
        HttpsURLConnection unmatched = (HttpsURLConnection) new URL("https://127.0.0.1:" + https.getLocalPort() + "/uid/").openConnection();
        unmatched.setSSLSocketFactory(client.getSocketFactory());
        unmatched.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:builder".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, unmatched.getResponseCode());
        assertEquals("bob", body(unmatched));
    }
}
