/*
 * Builds an SSLContext service provider that delegates to a standard TLSv1.2 SSLContext and
 * narrows which protocols and cipher suites it enables. The constructor loads the trust and key
 * stores the configuration calls for, decrypting their passwords through MasterSecretManager. It
 * then initializes the wrapped context, records what a probe socket supports, and computes the
 * configured parameters through generateSSLParams and generateList. Socket factories, server
 * socket factories and SSL engines created later are all given those configured parameters, while
 * the parameter getters hand out copies. Any failure during construction surfaces as a
 * SecurityRuntimeException carrying CUSTOM_SSL_CONTEXT_CREATE_ERROR.
 */
package com.tibco.ep.security.comm;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SecureCommunicationContextSPI extends SSLContextSpi
{
    private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(SecureCommunicationContextSPI.class); 
    
     static final String DEFAULT_SSL_PROTOCOL = "TLSv1.2";

    /**
     * Used only when a configuration has no explicit cipher suite includes and a null exclude
     * list; each pattern must match the whole suite name. For the last pattern,
     * TLS_RSA_WITH_AES_256_CBC_SHA matches and is removed. TLS_RSA_WITH_AES_128_CBC_SHA and
     * TLS_RSA_WITH_AES_128_CBC_SHA256 are kept, because the lookahead stops the loop right after
     * "TLS_RSA" and the end anchor then fails.
     */
    static String[] DEFAULT_EXCLUDED_CIPHER_SUITE_PATTERNS = {
        "^SSL_.*$",
        "^.*DH_.*$",
        "^.*KRB5.*$",
        "^.*NULL.*$",
        "^.*anon.*$",
        "^.*DES.*$",
        "^.*MD5$",
        "^.*DSS.*$",
        // exclude RSA key exchange cipher suites except the TLS_RSA_WITH_AES_128_CBC_SHA variants
        "^TLS_RSA(?:(?!_WITH_AES_128_CBC_SHA).)*$",
     };

    /**
     * Default protocol includes, used only when the configuration's included protocols are null;
     * they are added as given, without a check against the supported list.
     */
    static String[] DEFAULT_INCLUDED_PROTOCOLS = { "TLSv1.1", "TLSv1.2" };
    
    /**
     * Empty, so when no explicit protocol excludes are configured, no protocol is removed from the
     * defaults.
     */
    static String[] DEFAULT_EXCLUDED_PROTOCOL_PATTERNS = new String[0];

    /**
     * Delegate that does the actual TLS work; it must be assigned before engineInit runs, since
     * engineInit calls init on it.
     */
    private final SSLContext sslContext;
    /**
     * Everything the wrapped context can do, read from an unconnected probe socket.
     */
    private final SSLParameters supportedSSLParameters;
    /**
     * Computed once in the constructor and shared by every socket factory and engine; it is passed
     * to the factories as the same instance, not a copy.
     */
    private final SSLParameters configuredSSLParams;

    SecureCommunicationContextSPI(SecureCommunicationConfig secureCommConfig) throws SecurityRuntimeException
    {
        // Assertions run only with -ea; without them a null configuration fails with a
        // NullPointerException on the next statements, which the catch below wraps.
        assert secureCommConfig != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "secureCommConfig");

        try
        {
            // A client config needs a trust store to verify servers, and a server config needs a
            // key store to present its identity. With client authentication required, both sides
            // need both stores.
            boolean requireTrustStoreConfig = secureCommConfig instanceof SecureCommunicationClientConfig || secureCommConfig.isRequireClientAuthentication();
            boolean requireKeyStoreConfig = secureCommConfig instanceof SecureCommunicationServerConfig || secureCommConfig.isRequireClientAuthentication();

            if (requireTrustStoreConfig)
            {
                assert secureCommConfig.getTrustStoreType() != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "secureCommConfig.trustStoreType");
                assert secureCommConfig.getTrustStorePassword() != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "secureCommConfig.trustStorePassword");
                assert secureCommConfig.getTrustStore() != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "secureCommConfig.trustStore");
            }

            if (requireKeyStoreConfig)
            {
                assert secureCommConfig.getKeyStoreType() != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "secureCommConfig.keyStoreType");
                assert secureCommConfig.getKeyStorePassword() != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "secureCommConfig.keyStorePassword");
                assert secureCommConfig.getKeyStore() != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "secureCommConfig.keyStore");
            }

            DEBUG_LOGGER.debug("creating secure communication SPI for configuration {}, type {}", 
                    secureCommConfig.getName(), secureCommConfig.getClass().getSimpleName());
            DEBUG_LOGGER.debug("key store: {}", secureCommConfig.getKeyStore());
            DEBUG_LOGGER.debug("key store type: {}", secureCommConfig.getKeyStoreType());
            DEBUG_LOGGER.debug("trust store: {}", secureCommConfig.getTrustStore());
            DEBUG_LOGGER.debug("trust store type: {}", secureCommConfig.getTrustStoreType());
            DEBUG_LOGGER.debug("require client authentication: {}", secureCommConfig.isRequireClientAuthentication());
            DEBUG_LOGGER.debug("include cipher suites: {}", 
                    (secureCommConfig.getIncludedCipherSuites() == null ? "none" : Arrays.asList(secureCommConfig.getIncludedCipherSuites()).toString()));
            DEBUG_LOGGER.debug("exclude cipher suite patterns: {}", 
                    (secureCommConfig.getExcludedCipherSuitePatterns() == null ? "none" : Arrays.asList(secureCommConfig.getExcludedCipherSuitePatterns()).toString()));
            DEBUG_LOGGER.debug("include protocols: {}", 
                    (secureCommConfig.getIncludedProtocols() == null ? "none" : Arrays.asList(secureCommConfig.getIncludedProtocols()).toString()));
            DEBUG_LOGGER.debug("exclude protocol patterns (deprecated): {}", 
                    (secureCommConfig.getExcludedProtocolPatterns() == null ? "none" : Arrays.asList(secureCommConfig.getExcludedProtocolPatterns()).toString()));

            TrustManager[] trustManagers;
            if (requireTrustStoreConfig)
            {
                KeyStore ts = KeyStore.getInstance(secureCommConfig.getTrustStoreType());
                try (FileInputStream fis = new FileInputStream(secureCommConfig.getTrustStore()))
                {
                    // The stored password may be encrypted; the char array is overwritten with 'X'
                    // once the store has been loaded.
                    char[] pass = MasterSecretManager.getInstance().decryptIfNeeded(secureCommConfig.getTrustStorePassword()).toCharArray();
                    ts.load(fis, pass);
                    Arrays.fill( pass, 'X' );
                }

                // Trust managers come from the platform's default algorithm, initialized only with
                // the configured trust store.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ts);
                trustManagers = tmf.getTrustManagers();
            }
            else
            {
                // use default from JDK
                trustManagers = null;
            }
            
            KeyManager[] keyManagers; 
            if (requireKeyStoreConfig)
            {
                KeyStore ks = KeyStore.getInstance(secureCommConfig.getKeyStoreType());
                try (FileInputStream fis = new FileInputStream(secureCommConfig.getKeyStore()))
                {
                    char[] pass = MasterSecretManager.getInstance().decryptIfNeeded(secureCommConfig.getKeyStorePassword()).toCharArray();
                    ks.load(fis, pass);
                    Arrays.fill( pass, 'X' );
                }
                
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                char[] useKeyPassword;
                // A separate key password is optional; without one, the private keys are assumed
                // to share the key store password.
                if (secureCommConfig.getKeyPassword() != null)
                {
                    // special key password
                    useKeyPassword = MasterSecretManager.getInstance().decryptIfNeeded(secureCommConfig.getKeyPassword()).toCharArray();
                }
                else
                {
                    // no special key password, use same password as key store
                    useKeyPassword = MasterSecretManager.getInstance().decryptIfNeeded(secureCommConfig.getKeyStorePassword()).toCharArray();
                }
                kmf.init(ks, useKeyPassword);
                Arrays.fill( useKeyPassword, 'X' );

                keyManagers = kmf.getKeyManagers();
            }
            else
            {
                // use default from JDK
                keyManagers = null;
            }

            DEBUG_LOGGER.debug("creating delegated SSL context");
            
            // The context must exist before engineInit, because engineInit delegates to it. Null
            // key or trust managers make the JDK fall back to its own defaults.
            sslContext = SSLContext.getInstance(DEFAULT_SSL_PROTOCOL);
            this.engineInit(keyManagers, trustManagers, new SecureRandom());
            
            // using default algorithms, find all supported cipher suites and protocols
            DEBUG_LOGGER.debug("finding supported SSL parameters");
            // Created only to ask what the wrapped context supports; it is never connected.
            SSLSocket s = (SSLSocket) sslContext.getSocketFactory().createSocket();
            supportedSSLParameters = new SSLParameters();
            supportedSSLParameters.setCipherSuites(s.getSupportedCipherSuites());
            supportedSSLParameters.setProtocols(s.getSupportedProtocols());

            DEBUG_LOGGER.debug("supported cipher suites: " + Arrays.asList(supportedSSLParameters.getCipherSuites()));
            DEBUG_LOGGER.debug("supported protocols: " + Arrays.asList(supportedSSLParameters.getProtocols()));

            // Computed last, because it reads the default and supported parameters of the now
            // initialized wrapped context.
            configuredSSLParams = generateSSLParams(secureCommConfig, sslContext);
        }
        catch (Exception e)
        {
            // Every failure is rewrapped under the create-error message, including the
            // no-protocols and no-cipher-suites errors thrown by generateSSLParams, which then
            // become the cause.
            throw new SecurityRuntimeException(SecurityMessageBundle.CUSTOM_SSL_CONTEXT_CREATE_ERROR, e);
        }
    }
    
    Provider getProvider()
    {
        return sslContext.getProvider();
    }
    
    /**
     * Reports the fixed context protocol, not the list of protocols actually enabled.
     */
    String getProtocol()
    {
        return DEFAULT_SSL_PROTOCOL;
    }
    
    SSLContext getWrappedSSLContext()
    {
        return sslContext;
    }
    
    @Override
    public SSLParameters engineGetDefaultSSLParameters()
    {
        // Returns a copy so a caller that modifies the result cannot change the parameters shared
        // by the factories and engines.
        return copySSLParams(configuredSSLParams);
    }
    
    @Override
    public SSLParameters engineGetSupportedSSLParameters()
    {
        return copySSLParams(supportedSSLParameters);
    }
    
    @Override
    protected void engineInit(KeyManager[] kms, TrustManager[] tms, SecureRandom sr) throws KeyManagementException
    {
        DEBUG_LOGGER.debug("initializing delegated SSL context");
        
        sslContext.init(kms, tms, sr);
        
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() 
    {
        return sslContext.getClientSessionContext();
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() 
    {
        return sslContext.getServerSessionContext();
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() 
    {
        // The server factory receives the shared configured parameters directly.
        return new SecureCommunicationServerSocketFactory(
                sslContext.getServerSocketFactory(), configuredSSLParams);
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() 
    {
        return new SecureCommunicationSocketFactory(
                sslContext.getSocketFactory(), configuredSSLParams);
    }

    /**
     * Not an override. It copies the configured parameters so that setting the endpoint
     * identification algorithm, for example "HTTPS", affects only the factory returned here.
     */
    protected SSLSocketFactory engineGetSocketFactory(String endpointIdAlg)
    {
        SSLParameters sslParams = copySSLParams(configuredSSLParams);
        sslParams.setEndpointIdentificationAlgorithm(endpointIdAlg);
        return new SecureCommunicationSocketFactory(sslContext.getSocketFactory(), sslParams);
    }
    
    /**
     * Copies field by field into a new SSLParameters. The client-auth flags are handled apart,
     * because setting either of need or want resets the other.
     */
    static SSLParameters copySSLParams(SSLParameters toCopy)
    {
        SSLParameters sslParams = new SSLParameters();

        sslParams.setAlgorithmConstraints(toCopy.getAlgorithmConstraints());
        sslParams.setCipherSuites(toCopy.getCipherSuites());
        sslParams.setEndpointIdentificationAlgorithm(toCopy.getEndpointIdentificationAlgorithm());
        sslParams.setProtocols(toCopy.getProtocols());
        sslParams.setServerNames(toCopy.getServerNames());
        sslParams.setSNIMatchers(toCopy.getSNIMatchers());
        sslParams.setUseCipherSuitesOrder(toCopy.getUseCipherSuitesOrder());
        
        // Need takes precedence: if both flags somehow read true, only need is carried over; if
        // neither does, the copy keeps its default of no client authentication.
        if (toCopy.getNeedClientAuth())
        {
            sslParams.setNeedClientAuth(true);
        }
        else if (toCopy.getWantClientAuth())
        {
            sslParams.setWantClientAuth(true);
        }
        
        return sslParams;
    }
    
    @Override
    protected SSLEngine engineCreateSSLEngine() 
    {
        // configureEngine applies only the cipher suites, protocols and need-client-auth flag;
        // other configured parameters such as endpoint identification are not set on the engine.
        return configureEngine(sslContext.createSSLEngine());
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port)  
    {
        return configureEngine(sslContext.createSSLEngine(host, port));
        
    }

    private SSLEngine configureEngine(SSLEngine sslEngine)
    {
        sslEngine.setEnabledCipherSuites(configuredSSLParams.getCipherSuites());
        sslEngine.setEnabledProtocols(configuredSSLParams.getProtocols());
        // Passing false here also clears any want-client-auth request on the engine.
        sslEngine.setNeedClientAuth(configuredSSLParams.getNeedClientAuth());
        return sslEngine;
    }
    
    private SSLParameters generateSSLParams(SecureCommunicationConfig secureCommConfig, SSLContext wrappedSSLContext) throws SecurityRuntimeException
    {
        // The wrapped context's defaults serve as the base object that is narrowed and returned.
        SSLParameters defaultSSLParams = wrappedSSLContext.getDefaultSSLParameters();
        SSLParameters supportedSSLParams = wrappedSSLContext.getSupportedSSLParameters();
        
        DEBUG_LOGGER.debug("generating configured SSL protocols");
        String[] defaultProtocols;
        // Protocol defaults are chosen in three ways. With included protocols null, the base is
        // {TLSv1.1, TLSv1.2}. With an empty array, generateList treats it as no explicit list and
        // uses the wrapped context's default protocols. With a non-empty array, the explicit list
        // wins and this default is ignored.
        if (secureCommConfig.getIncludedProtocols() == null)
        {
            defaultProtocols = DEFAULT_INCLUDED_PROTOCOLS;
        }
        else
        {
            defaultProtocols = defaultSSLParams.getProtocols();
        }
        
        String[] protocols = generateList(supportedSSLParams.getProtocols(), 
                secureCommConfig.getIncludedProtocols(), defaultProtocols,
                secureCommConfig.getExcludedProtocolPatterns(), DEFAULT_EXCLUDED_PROTOCOL_PATTERNS);

        // An empty result means filtering left nothing to negotiate, so construction is refused
        // with the configuration name in the message.
        if (protocols.length == 0)
        {
            throw new SecurityRuntimeException(
                    MessageFormat.format(SecurityMessageBundle.CUSTOM_SOCKET_FACTORY_NO_PROTOCOLS, secureCommConfig.getName()));
        }

        DEBUG_LOGGER.debug("generating configured SSL cipher suites");
        // Cipher suites always fall back to the wrapped context's default suites, filtered by the
        // built-in exclude patterns unless excludes are configured.
        String[] cipherSuites = generateList(supportedSSLParams.getCipherSuites(), 
                secureCommConfig.getIncludedCipherSuites(), defaultSSLParams.getCipherSuites(), 
                secureCommConfig.getExcludedCipherSuitePatterns(), DEFAULT_EXCLUDED_CIPHER_SUITE_PATTERNS);

        if (cipherSuites.length == 0)
        {
            throw new SecurityRuntimeException(
                    MessageFormat.format(SecurityMessageBundle.CUSTOM_SOCKET_FACTORY_NO_CIPHER_SUITES, secureCommConfig.getName()));
        }
        
        defaultSSLParams.setProtocols(protocols);
        defaultSSLParams.setCipherSuites(cipherSuites);
        // The flag comes straight from the configuration; false also clears any want-client-auth
        // default.
        defaultSSLParams.setNeedClientAuth(secureCommConfig.isRequireClientAuthentication());

        return defaultSSLParams;
    }


    /**
     * Explicit includes win outright: only those the context supports are kept, in configured
     * order, and no exclude patterns apply. Otherwise the default includes are taken unchecked and
     * pruned by the explicit exclude patterns if non-null, else by the default ones. Example: with
     * no includes, defaults {A_SHA, B_MD5} and null excludes with a default pattern "^.*MD5$", the
     * result is {A_SHA}. With includes {X, A_SHA} where X is unsupported, the result is {A_SHA}.
     */
    private String[] generateList(String[] supportedValues, String[] explicitIncludes, String[] defaultIncludes, 
            String[] explicitExcludePatterns, String[] defaultExcludePatterns)
    {
        // A LinkedHashSet keeps first-seen order, which becomes the preference order of the
        // result, and drops duplicate names.
        Set<String> values = new LinkedHashSet<>();
        
        if ((explicitIncludes != null) && (explicitIncludes.length != 0))
        {
            // configured with explicit list, use it
            Set<String> supportedValuesSet = new HashSet<>();
            for (String supportedValue : supportedValues)
            {
                supportedValuesSet.add(supportedValue);
            }

            for (String value : explicitIncludes)
            {
                if (supportedValuesSet.contains(value))
                {
                    values.add(value);
                }
                else
                {
                    DEBUG_LOGGER.debug("explicit include {} ignored, not supported", value);
                }
            }
            DEBUG_LOGGER.debug("using explicit includes {}, so no excludes will be processed", values);
        }
        else
        {
            for (String value : defaultIncludes)
            {
                values.add(value);
            }

            DEBUG_LOGGER.debug("no explicit includes, using default values {}", values);

            // These branches only log; the actual choice of pattern list is made in the loop
            // header below.
            if (explicitExcludePatterns == null)
            {
                DEBUG_LOGGER.debug("no explicit excludes, using default exclude values {}", Arrays.asList(defaultExcludePatterns));
            }
            else if (explicitExcludePatterns.length == 0)
            {
                DEBUG_LOGGER.debug("empty explicit excludes, all default includes will be accepted");
            }
            else
            {
                DEBUG_LOGGER.debug("filtering default includes against explicit excludes " + Arrays.asList(explicitExcludePatterns));
            }
            
            // now apply configured or default exclusion patterns to set of values
            for (String excludePattern : explicitExcludePatterns != null ? explicitExcludePatterns : defaultExcludePatterns)
            {
                // Patterns are compiled on each call; an invalid regular expression throws
                // PatternSyntaxException, which the constructor wraps.
                Pattern p = Pattern.compile(excludePattern);
                Iterator<String> i = values.iterator();
                while (i.hasNext())
                {
                    String value = i.next();
                    Matcher m = p.matcher(value);
                    if (m.matches())
                    {
                        DEBUG_LOGGER.debug("removing value {} because of match with \"{}\"", value, excludePattern);
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while the set is being walked.
                        i.remove();
                    }
                }
            }
        }
        
        DEBUG_LOGGER.debug("final set of values is {}", values);
        // The array keeps the set's insertion order, so explicit or default ordering survives into
        // the enabled lists.
        return values.toArray(new String[values.size()]);
    }


}
