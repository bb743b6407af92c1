/*
 * Exercises SDCrypto in several ways: generating a master secret store protected by a password and
 * loading it back, encrypting and decrypting through a store or a raw secret, refusing damaged
 * input, and decrypting legacy text with RSA public keys named by a system property. assertRefused
 * is also used by the manager test. Tests that set the property clear it in finally, so any
 * SDCrypto built afterwards goes back to its compiled-in keys.
 */
package com.tibco.ep.security.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class SDCryptoTest {

    private static final byte[] TEXT = "my secret".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    private final SDCrypto crypto = new SDCrypto();

    /**
     * Compares the message to the bundle constant exactly, so a refusal passes only when its
     * message is the unformatted constant itself.
     */
    static void assertRefused(String message, Executable call) {
        assertEquals(message, assertThrows(SecurityRuntimeException.class, call).getMessage());
    }

    @Test
    void generatedKeyStoreGivesBackItsMasterSecret() throws Exception {
        Path store = dir.resolve("sd.keystore");
        crypto.generateMasterSecret(store, "store password".toCharArray());

        byte[] secret = crypto.loadMasterSecret(store, "store password".toCharArray()).getEncoded();
        // The loaded secret's length in bytes is KEY_LEN_BITS divided by Byte.SIZE, which is 8.
        assertEquals(SDCrypto.KEY_LEN_BITS / Byte.SIZE, secret.length);
        // A second SDCrypto instance loads the same bytes, which shows the secret comes from the
        // file and not from instance state.
        assertArrayEquals(secret, new SDCrypto().loadMasterSecret(store, "store password".toCharArray()).getEncoded());
    }

    @Test
    void keyStoreRefusesEmptyPasswordWrongPasswordAndDamage() throws Exception {
        Path store = dir.resolve("sd.keystore");
        // An empty password is refused when generating the store.
        assertRefused(SecurityMessageBundle.SD_CRYPTO_EMPTY_STORE_PASSWORD, () -> crypto.generateMasterSecret(store, new char[0]));

        crypto.generateMasterSecret(store, "right".toCharArray());
        // A wrong password gets the same generic invalid-input message as the damaged files below,
        // so the caller cannot tell the two causes apart.
        assertRefused(SecurityMessageBundle.SECURITY_INVALID_INPUT, () -> crypto.loadMasterSecret(store, "wrong".toCharArray()));

        // The store is read as text. Three kinds of damage follow, each refused with the same
        // message: the first character replaced by '2', the line cut at its last '$', and an empty
        // file.
        String line = Files.readAllLines(store).get(0);
        Files.write(store, ("2" + line.substring(1)).getBytes(StandardCharsets.UTF_8));
        assertRefused(SecurityMessageBundle.SECURITY_INVALID_INPUT, () -> crypto.loadMasterSecret(store, "right".toCharArray()));
        Files.write(store, line.substring(0, line.lastIndexOf('$')).getBytes(StandardCharsets.UTF_8));
        assertRefused(SecurityMessageBundle.SECURITY_INVALID_INPUT, () -> crypto.loadMasterSecret(store, "right".toCharArray()));
        Files.write(store, new byte[0]);
        assertRefused(SecurityMessageBundle.SECURITY_INVALID_INPUT, () -> crypto.loadMasterSecret(store, "right".toCharArray()));
    }

    @Test
    void textComesBackThroughKeyStoreAndRawSecret() throws Exception {
        Path store = dir.resolve("sd.keystore");
        crypto.generateMasterSecret(store, "pw".toCharArray());
        String encrypted = crypto.encrypt(store, "pw".toCharArray(), TEXT);
        assertTrue(SDCrypto.isCurrentEncrypted(encrypted));
        assertArrayEquals(TEXT, crypto.decrypt(store, "pw".toCharArray(), encrypted));

        // A raw 16-byte secret is passed directly to encrypt and decrypt, with no store file
        // involved.
        byte[] secret = new byte[16];
        secret[3] = 7;
        encrypted = crypto.encrypt(secret, TEXT);
        assertArrayEquals(TEXT, crypto.decrypt(secret, encrypted));
    }

    @Test
    void alteredCipherTextWrongSecretAndPlainTextAreRefused() throws Exception {
        byte[] secret = new byte[16];
        String encrypted = crypto.encrypt(secret, TEXT);
        // Changes one character in the middle: 'A' becomes 'B' and any other character becomes
        // 'A', so the altered text always differs from the original.
        int at = encrypted.length() / 2;
        String altered = encrypted.substring(0, at) + (encrypted.charAt(at) == 'A' ? 'B' : 'A') + encrypted.substring(at + 1);

        assertRefused(SecurityMessageBundle.SECURITY_INVALID_INPUT, () -> crypto.decrypt(secret, altered));
        // A different 16-byte secret also fails, with the same message as altered cipher text.
        assertRefused(SecurityMessageBundle.SECURITY_INVALID_INPUT, () -> crypto.decrypt(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, encrypted));
        assertRefused(SecurityMessageBundle.SECURITY_INVALID_INPUT, () -> crypto.decrypt(secret, "#!!AAAA"));
        // Unlike the manager's decryptIfNeeded, decrypt refuses text that is not encrypted.
        assertRefused(SecurityMessageBundle.SECURITY_INVALID_INPUT, () -> crypto.decrypt(secret, "my secret"));
    }

    @Test
    void legacyTextIsDecryptedWithPublicKeyFilesFromProperty() throws Exception {
        // Builds legacy cipher text. It generates a 1024-bit RSA pair, writes the public key to a
        // file in Base64, encrypts with the private key so that only the public key is needed to
        // decrypt, and prefixes ENCRYPT_PREFIX.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Path keyFile = Files.write(dir.resolve("legacy.pub"), Base64.getEncoder().encode(pair.getPublic().getEncoded()));
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
        String legacy = SDCrypto.ENCRYPT_PREFIX + Base64.getEncoder().encodeToString(cipher.doFinal(TEXT));
        assertTrue(SDCrypto.isLegacyEncrypted(legacy));

        // The singleton is cleared so that the getInstance below builds a manager while the
        // property is set. In finally, that manager is dropped and the earlier one is restored.
        MasterSecretManager previous = MasterSecretManager.clearInstance();
        System.setProperty(SDCrypto.LEGACY_SBCIPHER_KEY_FILE_PROP, keyFile.toString());
        try {
            SDCrypto fromFile = new SDCrypto();
            assertFalse(fromFile.isUsingCompiledInLegacyPublicKeys());
            // Decryption needs no secret for legacy text; null is passed and only the public key
            // from the file is used.
            assertArrayEquals(TEXT, fromFile.decrypt(null, legacy));
            assertEquals("my secret", MasterSecretManager.getInstance().decryptIfNeeded(legacy));
        } finally {
            System.clearProperty(SDCrypto.LEGACY_SBCIPHER_KEY_FILE_PROP);
            MasterSecretManager.clearInstance();
            MasterSecretManager.restoreInstance(previous);
        }

        // With the property cleared, a new SDCrypto uses its compiled-in keys, and those cannot
        // decrypt text made with the test's key pair.
        SDCrypto compiledIn = new SDCrypto();
        assertTrue(compiledIn.isUsingCompiledInLegacyPublicKeys());
        assertRefused(SecurityMessageBundle.SECURITY_INVALID_INPUT, () -> compiledIn.decrypt(null, legacy));
    }

    @Test
    void unreadableLegacyKeyFileFallsBackToCompiledInKeys() throws Exception {
        Path good = Files.write(dir.resolve("good.pub"), Base64.getEncoder().encode(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded()));
        // The property takes a comma-separated list, with spaces around the comma. Because one
        // listed file does not exist, the whole list is dropped in favour of the compiled-in keys,
        // even though the other file is readable.
        System.setProperty(SDCrypto.LEGACY_SBCIPHER_KEY_FILE_PROP, good + " , " + dir.resolve("missing.pub"));
        try {
            SDCrypto crypto = new SDCrypto();
            assertTrue(crypto.isUsingCompiledInLegacyPublicKeys());
            // Two keys are expected here, which is the compiled-in set and not the one readable
            // file.
            assertEquals(2, crypto.getLegacyPublicKeys().length);
        } finally {
            System.clearProperty(SDCrypto.LEGACY_SBCIPHER_KEY_FILE_PROP);
        }
    }
}
