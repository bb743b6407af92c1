package com.tibco.ep.security.crypto;

import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Manager that can encrypt/decrypt secrets in a manner suitable for storing them in a persistent
 * location (file, database, logs, etc). Utilises a {@link MasterSecretRetriever}.
 *
 */
public class MasterSecretManager {

    /**
     * Decrypted bytes are always decoded as UTF-8.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static MasterSecretManager instance = null;

    /**
     * Removes the global instance of the master secret manager and returns it.
     *
     * Mainly used for testing.
     */
    public static MasterSecretManager clearInstance() {
        // The returned manager has already been deinitialised and needs init() before it can
        // encrypt again.
        final MasterSecretManager prev = instance;
        if (prev != null) {
            prev.deinit();
        }

        instance = null;

        return prev;
    }

    /**
     * Restores the global master secret manager to the provided value.
     *
     * For testing.
     */
    public static void restoreInstance(final MasterSecretManager toRestore) {
        // The current instance is deinitialised; toRestore is installed in whatever state it is
        // in.
        if (instance != null) {
            instance.deinit();
        }
        instance = toRestore;
    }

    /**
     * Retrieves the global encryption manager. The first call creates it.
     */
    public static MasterSecretManager getInstance() {
        // ServiceLoader bindings are read only when the instance is created. Providers added later
        // are not seen; use addRetrieverBinding() for those.
        if (instance == null) {
            instance = new MasterSecretManager();

            //hook up all implementations via SPI
            for (final MasterSecretRetrieverInfoProvider provider : ServiceLoader.load(
                    MasterSecretRetrieverInfoProvider.class)) {
                instance.configClassBindings.put(provider.getRetrieverConfigInterface(),
                                                 provider.getRetrieverImplClass());
            }
        }
        return instance;
    }

    private final Map<Class<? extends MasterSecretRetrieverConfig>, Class<? extends MasterSecretRetriever>> configClassBindings =
            new HashMap<>();

    private MasterSecretRetriever retriever;

    private SDCrypto decrypter;

    /**
     * Non-public constructor.
     */
    MasterSecretManager() {
        //nothing to set up
    }

    /**
     * Adds a retriever class bound to a configuration object for use with init(), in addition to
     * the bindings discovered through Java's ServiceLoader.
     */
    void addRetrieverBinding(final Class<? extends MasterSecretRetrieverConfig> retrieverConfigClass,
                             final Class<? extends MasterSecretRetriever> retrieverImplementationClass) {
        assert retrieverConfigClass != null :
            MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "retrieverConfigClass");

        assert retrieverImplementationClass != null :
            MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "retrieverImplementationClass");

        synchronized (configClassBindings) {
            configClassBindings.put(retrieverConfigClass,
                                    retrieverImplementationClass);
        }
    }

    /**
     * Checks if the manager is initialised or not.
     */
    public boolean isInitialized() {
        return retriever != null;
    }

    /**
     * Inits the manager, using a configuration object to configure the retriever. This installs a
     * retriever. If the retriever does not return a valid master secret, we do not fail inits, and
     * just operate in legacy mode only.
     *
     * The MasterSecretRetriever used can be modified by inserting bindings for additional
     * MasterSecretRetrieverConfig classes either through ServiceLoader or addRetrieverBinding().
     */
    public void init(final MasterSecretRetrieverConfig config) throws SecurityRuntimeException {
        assert config != null :
            MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "config");

        // init() may run only once until deinit() clears the retriever.
        if (retriever != null) {
            throw new SecurityRuntimeException(SecurityMessageBundle.MS_MGR_ALREADY_INITIALIZED);
        }

        //find a matching retriever
        Class<? extends MasterSecretRetriever> retrieverClass = null;
        // Keys may be supertypes of the config class. When several match, the winner follows
        // HashMap iteration order, not the order the bindings were added.
        for (final Map.Entry<Class<? extends MasterSecretRetrieverConfig>, Class<? extends MasterSecretRetriever>> ent : configClassBindings
                .entrySet()) {
            // the last matching binding wins
            if (ent.getKey().isAssignableFrom(config.getClass())) {
                retrieverClass = ent.getValue();
            }
        }

        //try to instantiate it
        final MasterSecretRetriever newRetriever;
        try {
            // Thrown inside the try so a missing binding is wrapped as MS_RET_INIT_ERROR, like the
            // reflection failures below.
            if (retrieverClass == null) {
                throw new SecurityRuntimeException(
                        MessageFormat.format(SecurityMessageBundle.MS_MGR_NO_RETRIEVER,
                                             config.getClass().getName()));
            }

            // The retriever class needs a no-argument constructor that is accessible from here.
            newRetriever = retrieverClass.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException
                | IllegalAccessException | SecurityRuntimeException e) {
            throw new SecurityRuntimeException(SecurityMessageBundle.MS_RET_INIT_ERROR, e);
        }

        //initialise it; it is installed only when its init succeeds
        newRetriever.init(config);
        retriever = newRetriever;

        decrypter = new SDCrypto();
    }

    /**
     * Deinits the manager, removing any open resources from the master secret retriever, etc.
     */
    public void deinit() {
        // Does nothing when not initialised. Clearing retriever makes isInitialized() false and
        // allows init() again.
        if (retriever != null) {
            retriever.deinit();
            retriever = null;
            decrypter = null;
        }
    }

    /**
     * Encrypt an arbitrary byte sequence.
     */
    public String encrypt(final byte [] toEncrypt) throws SecurityRuntimeException {
        if (retriever == null) {
            throw new SecurityRuntimeException(SecurityMessageBundle.MS_MGR_NOT_INITIALIZED);
        }

        // Without a master secret only legacy decryption is possible, so encryption is refused.
        if (!retriever.hasMasterSecret()) {
            throw new SecurityRuntimeException(SecurityMessageBundle.MS_MGR_NO_MASTER_SECRET);
        }

        try {
            return decrypter.encrypt(retriever.getMasterSecret(),
                                     toEncrypt);
        } catch (final InvalidKeyException e) {
            // A bad key from the retriever surfaces as InternalErrorException, not
            // SecurityRuntimeException.
            throw new InternalErrorException(SecurityMessageBundle.SD_CRYPTO_DECRYPT_INVALID_KEY, e);
        }
    }


    /**
     * Decrypts the string to a new string 
     *
     * @param toDecrypt the possibly encrypted string
     * @return either a decrypted string containing the original string before encrypting or the
     *         original string that was passed in
     */
    public String decryptIfNeeded(final String toDecrypt) throws SecurityRuntimeException {
        assert toDecrypt != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "toDecrypt");

        // Legacy strings are decrypted with a null key, so this works before init() and without a
        // master secret. The decrypter is created on demand because deinit() clears it.
        if (SDCrypto.isLegacyEncrypted(toDecrypt)) {

            if (decrypter == null) {
                decrypter = new SDCrypto();
            }

            try {
                return new String(decrypter.decrypt(null,
                                                    toDecrypt),
                                  UTF_8);
            } catch (final InvalidKeyException e) {
                throw new InternalErrorException(SecurityMessageBundle.SD_CRYPTO_DECRYPT_INVALID_KEY, e);
            }

        } else if (SDCrypto.isCurrentEncrypted(toDecrypt)) {

            // The current format needs both an installed retriever and an available master secret.
            if (retriever == null) {
                throw new SecurityRuntimeException(SecurityMessageBundle.MS_MGR_NOT_INITIALIZED);
            }

            if (!retriever.hasMasterSecret()) {
                throw new SecurityRuntimeException(SecurityMessageBundle.MS_MGR_NO_MASTER_SECRET);
            }

            try {
                return new String(decrypter.decrypt(retriever.getMasterSecret(),
                                                    toDecrypt),
                                  UTF_8);
            } catch (final InvalidKeyException e) {
                throw new InternalErrorException(SecurityMessageBundle.SD_CRYPTO_DECRYPT_INVALID_KEY, e);
            }

        } else {
            //return as is
            return toDecrypt;
        }
    }

    /**
     * Decrypts a string, which is known to be in encrypted (encrypted or legacy encrypted)
     * format.
     *
     * Unlike {@link #decryptIfNeeded}, this assumes that the input is encrypted: input in neither
     * recognised format gets the "#!" prefix before being decrypted.
     *
     * @param toDecrypt the encrypted string
     * @return the original string before encrypting
     */
    public String decryptKnownCurrentOrLegacy(final String toDecrypt) throws SecurityRuntimeException {
        assert toDecrypt != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "toDecrypt");

        if (SDCrypto.isLegacyEncrypted(toDecrypt)
                || SDCrypto.isCurrentEncrypted(toDecrypt)) {
            return decryptIfNeeded(toDecrypt);

        } else {
            // Input in neither format is prefixed and retried, e.g. "abc" becomes "#!abc". If the
            // prefixed string still matches neither format, decryptIfNeeded returns it unchanged,
            // prefix included.
            return decryptIfNeeded(SDCrypto.ENCRYPT_PREFIX + toDecrypt);
        }
    }

}
