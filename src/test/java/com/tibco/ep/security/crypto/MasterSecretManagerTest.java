/*
 * Tests the life cycle of the MasterSecretManager singleton: initialising it from a key file,
 * encrypting and decrypting, deinit, and the exact message given for each refusal. Every test runs
 * against a fresh instance. Before each test, clearInstance detaches the current singleton and
 * keeps it, and after each test, restoreInstance puts it back, so tests neither see nor leave
 * process-wide state. Key files hold random bytes and are written into a JUnit temporary
 * directory.
 */
package com.tibco.ep.security.crypto;

import static com.tibco.ep.security.crypto.SDCryptoTest.assertRefused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MasterSecretManagerTest {

    @TempDir
    Path dir;

    /**
     * The singleton that was current before the test, kept here so that restore can reinstate it.
     */
    private MasterSecretManager previous;

    @BeforeEach
    void clear() {
        previous = MasterSecretManager.clearInstance();
    }

    @AfterEach
    void restore() {
        MasterSecretManager.restoreInstance(previous);
    }

    /**
     * Writes size random bytes to master-<size>.key and returns a lambda as the config, with the
     * path as its only answer. The size in the file name lets a later test look for that name in
     * an error message.
     */
    private FileMasterSecretRetrieverConfig keyFile(int size) throws Exception {
        byte[] secret = new byte[size];
        new SecureRandom().nextBytes(secret);
        Path file = Files.write(dir.resolve("master-" + size + ".key"), secret);
        return () -> file;
    }

    @Test
    void keyFileRetrieverEncryptsAndDecrypts() throws Exception {
        // A 16-byte file is accepted. A 15-byte file is refused in a later test.
        FileMasterSecretRetrieverConfig config = keyFile(16);
        MasterSecretManager manager = MasterSecretManager.getInstance();
        manager.init(config);
        assertTrue(manager.isInitialized());

        String encrypted = manager.encrypt("my secret".getBytes(StandardCharsets.UTF_8));
        assertTrue(SDCrypto.isCurrentEncrypted(encrypted));
        assertEquals("my secret", manager.decryptIfNeeded(encrypted));
        assertEquals("my secret", manager.decryptKnownCurrentOrLegacy(encrypted));
        // Input that is not encrypted passes through decryptIfNeeded unchanged.
        assertEquals("plain text", manager.decryptIfNeeded("plain text"));

        // clearInstance returns the detached manager and leaves it uninitialised, so the next
        // getInstance creates a new object until restoreInstance puts the old one back.
        assertSame(manager, MasterSecretManager.clearInstance());
        assertFalse(manager.isInitialized());
        assertNotSame(manager, MasterSecretManager.getInstance());
        MasterSecretManager.restoreInstance(manager);
        assertSame(manager, MasterSecretManager.getInstance());

        // Restoring does not initialise the manager again, so init must be called again. The same
        // key file yields the same secret, so earlier cipher text still decrypts.
        manager.init(config);
        assertEquals("my secret", manager.decryptIfNeeded(encrypted));
        manager.deinit();
        // After deinit the manager refuses to decrypt with the not-initialised message, not the
        // no-secret message.
        assertRefused(SecurityMessageBundle.MS_MGR_NOT_INITIALIZED, () -> manager.decryptIfNeeded(encrypted));
    }

    @Test
    void refusesBeforeInitWithoutKeyFileAndOnSecondInit() throws Exception {
        MasterSecretManager manager = MasterSecretManager.getInstance();
        assertRefused(SecurityMessageBundle.MS_MGR_NOT_INITIALIZED, () -> manager.encrypt(new byte[1]));
        assertRefused(SecurityMessageBundle.MS_MGR_NOT_INITIALIZED, () -> manager.decryptIfNeeded("#!!AAAA"));

        Path missing = dir.resolve("missing.key");
        // A key file that does not exist does not make init fail. The manager counts as
        // initialised but has no secret, so every encrypt and decrypt that follows is refused with
        // MS_MGR_NO_MASTER_SECRET.
        manager.init((FileMasterSecretRetrieverConfig) () -> missing);
        assertRefused(SecurityMessageBundle.MS_MGR_NO_MASTER_SECRET, () -> manager.encrypt(new byte[1]));
        assertRefused(SecurityMessageBundle.MS_MGR_NO_MASTER_SECRET, () -> manager.decryptIfNeeded("#!!AAAA"));
        // A second init is refused even though the first one loaded no secret, so deinit must come
        // before initialising again.
        assertRefused(SecurityMessageBundle.MS_MGR_ALREADY_INITIALIZED, () -> manager.init(keyFile(16)));
        manager.deinit();
    }

    @Test
    void initFailsForWrongSizeKeyFileAndUnboundConfig() throws Exception {
        MasterSecretManager manager = MasterSecretManager.getInstance();
        // The wrong-size key fails init with an exception whose message names the file, and the
        // manager stays uninitialised.
        SecurityRuntimeException wrongSize = assertThrows(SecurityRuntimeException.class, () -> manager.init(keyFile(15)));
        assertTrue(wrongSize.getMessage().contains("master-15.key"), wrongSize.getMessage());
        assertFalse(manager.isInitialized());

        // An anonymous config that implements only the base interface has no matching retriever,
        // and init rejects it with MS_RET_INIT_ERROR.
        assertRefused(SecurityMessageBundle.MS_RET_INIT_ERROR, () -> manager.init(new MasterSecretRetrieverConfig() {
        }));
        assertFalse(manager.isInitialized());
    }
}
