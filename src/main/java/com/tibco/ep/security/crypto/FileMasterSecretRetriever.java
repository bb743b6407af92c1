/*
 * Loads a 16-byte master secret from the key file named by a FileMasterSecretRetrieverConfig. init
 * reads the file into a fixed buffer and records that a secret exists. If the file is absent, the
 * buffer stays zero and hasMasterSecret reports false. getMasterSecret hands out that same buffer,
 * which deinit later wipes.
 */
package com.tibco.ep.security.crypto;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Retriever that fetches the master secret from a key file.
 */
public final class FileMasterSecretRetriever extends MasterSecretRetriever {

    /**
     * Expected secret length in bytes, shared by isValidMasterSecret, the buffer size and the
     * file-size check in init.
     */
    private static int SECRET_LEN = 16;

    /**
     * Checks that the provided master secret is valid.
     */
    public static boolean isValidMasterSecret(final byte [] candidate) {
        // Null or any other length fails, so a 32-byte array returns false.
        return candidate!=null && candidate.length == SECRET_LEN;
    }

    private final byte secret[] = new byte[SECRET_LEN];
    private boolean fileExists;

    @Override
    public void init(final MasterSecretRetrieverConfig config) throws SecurityRuntimeException {
        assert config != null :
            MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "config");
        assert config instanceof FileMasterSecretRetrieverConfig :
            MessageFormat.format(
                    SecurityMessageBundle.DEFAULT_MS_RET_WRONG_CONFIG_TYPE,
                    FileMasterSecretRetrieverConfig.class.getName(),
                    config.getClass().getName());

        //if file exists, load it, and fill secret; otherwise leave zeros
        final Path secretFile = ((FileMasterSecretRetrieverConfig) config).getMasterSecretFile();

        if (Files.exists(secretFile)) {
            //read in bytes
            try {
                // The file must be exactly 16 bytes; a 17-byte file is rejected before any read.
                if (Files.size(secretFile) != secret.length) {
                    throw new SecurityRuntimeException(
                            MessageFormat.format(SecurityMessageBundle.SD_CRYPTO_DECRYPT_INVALID_KEY,
                                                 secretFile));
                }

                try (final InputStream is = Files.newInputStream(secretFile)) {
                    is.read(secret);
                }
            } catch(final IOException e) {
                // Errors from size or read are reported with the same invalid-key message as a
                // wrong size.
                throw new SecurityRuntimeException(
                        MessageFormat.format(SecurityMessageBundle.SD_CRYPTO_DECRYPT_INVALID_KEY,
                                             secretFile));

            }
            // Reached only after a successful read, so any thrown error leaves this false.
            fileExists = true;
        }
    }

    @Override
    public void deinit() {
        // Zeroes in place, so arrays already returned by getMasterSecret are cleared too.
        Arrays.fill(secret, (byte) 0);
    }

    @Override
    public boolean hasMasterSecret() {
        return fileExists;
    }

    @Override
    public byte[] getMasterSecret() {
        return secret;
    }

}
