package com.tibco.ep.security.crypto;

import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains the facilities to encrypt and decrypt sensitive data as
 * well as create and access the secured data key stores.
 *
 */
public final class SDCrypto {

	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(SDCrypto.class);

	private static final String LEGACY_PUBLIC_KEY_512 = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMGsagVlXI/BWqCy3Tl5L3RXLNC9"
			+ "zShInu4cw0uZyWyaJ7DPvHtenNljJeNB0RPS42V9UV/qqU5GEr9ytT1UC6UCAwEAAQ==";

	private static final String LEGACY_PUBLIC_KEY_4096 = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA03a0WiFbBUA/URN"
			+ "/YYNVxK950zkarGhCMeljikedYdPJcN1fY3RUwUYH4IBQ3TwG9rbB39dC0hFZAfRSNenU6ah0vL+hlHY+ckxmfQVX"
			+ "ScaDnmmfs+FJfEwgYVxSSsNZyuGvsgdX7PtePRxkt+73EprVf45t7/WCY6+kbinuj+FCopMLBAZmlp/t2MHb+ta2"
			+ "OSmZAv0oAkw/zemEc3455cVddKnqHw3frB4f8HjOyhEQTburd4LNAAc/9hl2Nu6gDgPXfeeP1thpuW0oO7KMaYGj"
			+ "xxlewP1B+vuX5mFJNEANp38h2n0Er0Ms5CMniR5TDRn/fMHuJeV3BPeK2dzIRrStue96Pk+RmDqBJan5UEDYGymDc"
			+ "5uD0EUUtzCTItAJr2OB7rti2qnBwjT2IjqnsSQT019reBDMLFsiJSz0NTfbRTeWTTH1KYq7amZf2Gu9YHHdFO1m3S"
			+ "pp7aFQZTdpebYJtgktzkWSHskCCSaL3fcYD1JQD+4JHAbWfCPVnMA+NLksERs1dbX5XeBa8sfUOtpWDjI3W/Uh82D"
			+ "Bmv6UkJF7y4Ok7yy/jMk2Ts9wHii/m5jKAnoPuXV6AmIGSnZmJ76xFJN8MjXZef3LD7Bgd+qMj89NgDb8pLJi4n3X"
			+ "qeyK9VnRysW5hhmKqIb+MjRuoh9rNpxdwaSsuE9JGp28tU0CAwEAAQ==";

	/**
	 * The prefix of all encrypted data, legacy as well as new format.
	 */
	public static final String ENCRYPT_PREFIX = "#!";

	/**
	 * The prefix of all crypted data, to identify a string as new format 
	 * crypted data, to distinguish it from legacy crypted data.
	 */
	public static final String ENCRYPT_PREFIX_NEW = "#!!";

	/**
	 * The separator used in the keystore file.
	 */
	private static final String KEYSTORE_SEPARATOR = "$";
	/**
	 * The version tag used in the key store file to indicate the encoding format.
	 */
	private static final String KEYSTORE_FORMAT_VERSION_TAG = "1";
	/**
	 * The length of the authentication tag to be generated for the crypt algorithm.
	 */
	private static final int AUTH_TAG_LEN_BITS = 128;
	/**
	 * The algorithm being used.
	 */
	private static final String CRYPTO_ALG_NAME = "AES";
	/**
	 * The crypto specification generating the cipher.
	 */
	private static final String CRYPTO_ALG_SPEC = "AES/GCM/NoPadding";
	/**
	 * The length of the initialisation vector in bits.
	 */
	private static final int IV_LEN_BITS = 96;
	/**
	 * The length of the key.
	 */
	static final int KEY_LEN_BITS = 128;
	/**
	 * The PBKDF2 hash iteration count.
	 */
	private static final int KEYSTORE_PASSWORD_HASH_ITERATION_COUNT = 65535;
	/**
	 * The PBKDF2 salt size in bits.
	 */
	private static final int KEYSTORE_PASSWORD_SALT_LEN_BITS = 256;
	/**
	 * The RSA crypto algorithm name.
	 */
	private static final String LEGACY_CRYPTO_ALG_NAME = "RSA";

	/**
	 * This order sets the order in which decryptLegacy tries the compiled-in keys.
	 */
	private static final String[] LEGACY_PUBLIC_KEYS = { LEGACY_PUBLIC_KEY_512, LEGACY_PUBLIC_KEY_4096 };

	static final String LEGACY_SBCIPHER_KEY_FILE_PROP = "streambase.security.key-file";
	/**
	 * The PBKDF2 password hashing algorithm name.
	 */
	private static final String PASSWORD_ALG_NAME = "PBKDF2WithHmacSHA256";
	/**
	 * Source of randomness for keys, salts and initialisation vectors.
	 */
	private final SecureRandom random = new SecureRandom();
	/**
	 * The public keys generated from the base64-encoded {@link #LEGACY_PUBLIC_KEYS}
	 * entries using RSA algorithm to decrypt legacy data.
	 */
	private PublicKey[] legacyPublicKeys = null;

	/**
	 * There is one decrypt cipher per entry of legacyPublicKeys, at the same index.
	 */
	private Cipher[] legacyCiphers = null;

	private boolean usingCompiledInLegacyPublicKeys;

	/**
	 * Construct a new cryptographic security services.
	 */
	public SDCrypto() {
		// The system property may hold a comma separated list of external legacy public key files.
		String legacyKeyFileList = System.getProperty(LEGACY_SBCIPHER_KEY_FILE_PROP);
		String[] legacyKeyFiles = null;
		if( legacyKeyFileList != null ) {
			// The whitespace around commas is trimmed, so "a.pub , b.pub" gives two paths. A value
			// made only of commas gives an empty array and is treated as if the property were
			// unset.
			legacyKeyFiles = legacyKeyFileList.split("\\s*,\\s*");
			if( legacyKeyFiles.length == 0 ) {
				legacyKeyFiles = null;
			}
			else {
				DEBUG_LOGGER.debug("found {} external legacy public keys at {}", legacyKeyFiles.length, legacyKeyFiles);
			}
		}
		
		final KeyFactory rsaKeyFactory;

		try {
			rsaKeyFactory = KeyFactory.getInstance(SDCrypto.LEGACY_CRYPTO_ALG_NAME);
		} catch (NoSuchAlgorithmException e) {
			//This should never happen
			throw new InternalErrorException(SecurityMessageBundle.SD_CRYPTO_INTERNAL_ERROR, e);
		}
		
		if( legacyKeyFiles != null ) {
			legacyPublicKeys = new PublicKey[legacyKeyFiles.length];
			legacyCiphers = new Cipher[legacyKeyFiles.length];

			for (int i = 0; i < legacyKeyFiles.length; ++i) {
				try (BufferedReader reader = Files.newBufferedReader(Paths.get(legacyKeyFiles[i]))) {
					final String encodedPublicKey;
					try (StringWriter stringWriter = new StringWriter()) {
						String line;
						// The lines are joined without separators, so a base64 key wrapped over
						// several lines decodes as one value.
						while ( (line = reader.readLine()) != null) {
							stringWriter.write(line);
						}
						encodedPublicKey = stringWriter.toString();
					}
					
					legacyPublicKeys[i] = rsaKeyFactory.generatePublic(
							new X509EncodedKeySpec(Base64.getDecoder().decode(encodedPublicKey)));

					legacyCiphers[i] = Cipher.getInstance(SDCrypto.LEGACY_CRYPTO_ALG_NAME);
					legacyCiphers[i].init(Cipher.DECRYPT_MODE, legacyPublicKeys[i]);
				}
				catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
						| InvalidKeySpecException e) {
					DEBUG_LOGGER.debug("fatal error processing external legacy public key at {}, using compiled-in public keys: {}", legacyKeyFiles[i], LoggingHelpers.throwableToString(e, true, null) );
					// A failure on any one external file discards all external keys, including
					// those already loaded. The block below then replaces both arrays with the
					// compiled-in set.
					legacyKeyFiles = null;
					break;
				}
			}
		}
		
		if( legacyKeyFiles == null ) {
			//		This block will be reached if -
			//			1. Either, no legacy key-file was specified from system property
			//			2. Or, an unexpected error occurred while reading/decoding the key material
			//				from the keyfile(s).
			//	Thus. fallback to using the public keys that are compiled
			//		into this class.
			legacyPublicKeys = new PublicKey[LEGACY_PUBLIC_KEYS.length];
			legacyCiphers = new Cipher[LEGACY_PUBLIC_KEYS.length];
			
			for (int i = 0; i < LEGACY_PUBLIC_KEYS.length; ++i) {
				//		None of these failures are expected for the compiled-in keys, so
				//			they are rethrown as internal errors.
				try {
					legacyPublicKeys[i] = rsaKeyFactory.generatePublic(
							new X509EncodedKeySpec(Base64.getDecoder().decode(LEGACY_PUBLIC_KEYS[i])));

					legacyCiphers[i] = Cipher.getInstance(SDCrypto.LEGACY_CRYPTO_ALG_NAME);
					legacyCiphers[i].init(Cipher.DECRYPT_MODE, legacyPublicKeys[i]);
				} catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
						| InvalidKeySpecException e) {
					throw new InternalErrorException(SecurityMessageBundle.SD_CRYPTO_INTERNAL_ERROR, e);
				}
			}
			// This flag stays false only when every external key file loaded successfully.
			usingCompiledInLegacyPublicKeys = true;
		}
	}

	/**
	 * Generate the master secret for the specified location using the supplied
	 * password. If the master secret already exists at the specified location, it
	 * is overwritten.
	 *
	 * @param keystorePath The location of the secured data key store.
	 * @param password     The password of the key store.
	 * @throws IOException           Could not open the key store for writing.
	 * @throws SecurityRuntimeException The password is empty.
	 */
	public void generateMasterSecret(Path keystorePath, char[] password) throws IOException, SecurityRuntimeException {
		assert keystorePath != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "keystorePath");
		assert password != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "password");

		// An empty password is rejected only when a store is created. loadMasterSecret does not
		// check the password length.
		if (password.length == 0) {
			throw new SecurityRuntimeException(SecurityMessageBundle.SD_CRYPTO_EMPTY_STORE_PASSWORD);
		}

		//	Generate master secret key using the specified algorithm and preconfigured parameters.
		KeyGenerator keyGen;
		try {
			keyGen = KeyGenerator.getInstance(CRYPTO_ALG_NAME);
		} catch (NoSuchAlgorithmException e) {
			throw new InternalErrorException(SecurityMessageBundle.SD_CRYPTO_INTERNAL_ERROR, e);
		}
		
		keyGen.init(KEY_LEN_BITS, random);
		Key masterSecret = keyGen.generateKey();

		// Generate the storage key that will encrypt the master
		// secret when it is written to the key store.
		// A fresh random salt is used for every key store.
		final byte[] salt = new byte[KEYSTORE_PASSWORD_SALT_LEN_BITS / Byte.SIZE];
		// Each call draws a new salt and a new random master secret and overwrites the store. Data
		// encrypted with the previous master secret cannot be decrypted with the new store.
		random.nextBytes(salt);
		final Key key = generateStoreKey(password, salt);
		
		//		Invoke the encryption process.
		try (BufferedWriter writer = Files.newBufferedWriter(keystorePath)) {
			writer.write(SDCrypto.KEYSTORE_FORMAT_VERSION_TAG);
			writer.write(KEYSTORE_SEPARATOR);
			writer.write(Base64.getEncoder().encodeToString(salt));
			writer.write(KEYSTORE_SEPARATOR);
			// The stored token is the encrypt output without its leading "#!!". For a 16 byte
			// master secret it is 12 IV bytes, 16 cipher bytes and 16 tag bytes, which is 44 bytes
			// or 60 base64 characters.
			writer.write(encrypt(key, masterSecret.getEncoded()).substring(SDCrypto.ENCRYPT_PREFIX_NEW.length())); //New keystore doesn't prefix '#!!'
		} catch (InvalidKeyException e) {
			throw new InternalErrorException(SecurityMessageBundle.SD_CRYPTO_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Load the master secret from the supplied key store.
	 *
	 * @param keystorePath The location of the secured data key store.
	 * @param password     The password of the key store.
	 * @return Return the loaded master secret.
	 * @throws IOException           Could not open the key store for reading.
	 * @throws SecurityRuntimeException The key store content is not valid.
	 */
	public Key loadMasterSecret(Path keystorePath, char[] password) throws IOException, SecurityRuntimeException {
		assert keystorePath != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "keystorePath");
		assert password != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "password");

		//		Get salt and encrypted secret
		final byte[] salt;
		final String encodedMasterSecret;
		
		try (BufferedReader reader = Files.newBufferedReader(keystorePath)) 
		{
			String line;
			// An empty file is rejected. Only the first line is read, and anything after it is
			// ignored.
			if( ( line = reader.readLine() ) == null ) {
				throw new SecurityRuntimeException(SecurityMessageBundle.SECURITY_INVALID_INPUT);
			}
				
			// '$' is a regex metacharacter, so it must be quoted to split on the literal
			// separator. Base64 never produces '$', so a valid line always splits into exactly
			// three tokens.
			final String[] tokens = line.split(Pattern.quote(KEYSTORE_SEPARATOR));
			
			// Verify that this is a format that we can read
			if( tokens.length != 3 || !tokens[0].equals(KEYSTORE_FORMAT_VERSION_TAG) ) 
			{
				throw new SecurityRuntimeException(SecurityMessageBundle.SECURITY_INVALID_INPUT);
			}
			
			salt = Base64.getDecoder().decode(tokens[1]);
			// The salt must be 32 bytes (256 / 8), the size generateMasterSecret writes.
			if (salt.length != KEYSTORE_PASSWORD_SALT_LEN_BITS / Byte.SIZE) {
				throw new SecurityRuntimeException(SecurityMessageBundle.SECURITY_INVALID_INPUT);
			}
			// Restore the prefix that is not stored in the key store.
			encodedMasterSecret = SDCrypto.ENCRYPT_PREFIX_NEW + tokens[2];
		}
		// The master secret is encrypted with a key derived from the key store
		// password using PBKDF2.
		final Key key = generateStoreKey(password, salt);

		// Decrypt the master secret using the derived key.
		try {
			// The decrypted bytes become the AES master secret, 16 bytes long when the store was
			// written by generateMasterSecret.
			return new SecretKeySpec(decryptNew(key, encodedMasterSecret), CRYPTO_ALG_NAME);
		} catch (InvalidKeyException e) {
			throw new InternalErrorException(SecurityMessageBundle.SD_CRYPTO_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Return true if this string is encrypted data, either in the legacy or the
	 * current format.
	 *
	 * @param maybeEncrypted The string to test.
	 * @return True if and only if this string is encrypted.
	 */
	public static boolean isEncrypted(String maybeEncrypted) {
		assert maybeEncrypted != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE,
				"maybeEncrypted");
		// This is true for both formats, since "#!!" begins with "#!".
		return maybeEncrypted.startsWith(ENCRYPT_PREFIX);
	}

	/**
	 * This method returns true, if the input string <em>maybeEncrypted</em> has been
	 * encrypted by current scheme (for new key-store files). For older files, it
	 * must use/expect only one single prefix to it, '#!', but from now for any
	 * newer key-store file this string has two such prefixes '#!!'
	 */
	public static boolean isCurrentEncrypted(String maybeEncrypted) {
		assert maybeEncrypted != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE,
				"maybeEncrypted");
		return maybeEncrypted.startsWith(ENCRYPT_PREFIX_NEW);
	}

	public static boolean isLegacyEncrypted(String maybeEncrypted) {
		assert maybeEncrypted != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE,
				"maybeEncrypted");
		// "#!!" also starts with "#!", so the new format has to be excluded here. Legacy text is
		// "#!" followed by base64, which has no '!', so it never starts with "#!!".
		return isEncrypted(maybeEncrypted) && !isCurrentEncrypted(maybeEncrypted);
	}

	/**
	 * Encrypt the plain text data using the master secret of the given key store
	 * and return the encrypted text.
	 *
	 * @return Return the string representing the encrypted bytes.
	 */
	public String encrypt(Path keystorePath, char[] password, byte[] data) throws IOException, SecurityRuntimeException {
		assert keystorePath != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "keystorePath");
		assert password != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "password");
		assert data != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "data");

		try {
			return encrypt(loadMasterSecret(keystorePath, password), data);
		} catch (InvalidKeyException e) {
			throw new InternalErrorException(SecurityMessageBundle.SD_CRYPTO_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Encrypt the plain text data using the supplied key and return the encrypted
	 * text.
	 *
	 * @return Return the string representing the encrypted bytes.
	 * @throws InvalidKeyException If the key is invalid
	 */
	public String encrypt(byte[] masterSecret, byte[] data) throws InvalidKeyException {
		assert masterSecret != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "masterSecret");
		assert data != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "data");
		return encrypt(new SecretKeySpec(masterSecret, CRYPTO_ALG_NAME), data);
	}

	/**
	 * Encrypt the data with AES/GCM using the given key.
	 *
	 * @param key  The key to encrypt with.
	 * @param data The plain data.
	 * @return The prefixed, base64-encoded IV followed by the cipher text and authentication tag.
	 * @throws InvalidKeyException If the key is invalid
	 */
	final String encrypt(Key key, byte[] data) throws InvalidKeyException {

		try {
			final Cipher cipher = Cipher.getInstance(CRYPTO_ALG_SPEC);
			//		Generate initialisation vector value.
			final byte[] iv = new byte[IV_LEN_BITS / Byte.SIZE];
			// A fresh random IV is drawn on every call. Reusing an IV with the same GCM key would
			// expose the data, so the cipher is never reused across calls.
			random.nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(AUTH_TAG_LEN_BITS, iv));
			//			Allocate output buffer for the IV plus the cipher output (including the authentication tag).
			final byte[] output = new byte[cipher.getOutputSize(data.length) + iv.length];
			//			Copy IV in output first.
			System.arraycopy(iv, 0, output, 0, iv.length);
			// The output is written at offset iv.length so that it follows the IV already copied
			// into the buffer.
			cipher.doFinal(data, 0, data.length, output, iv.length);
			//			Prepend the new format prefix and return the encoded cipher text.
			return ENCRYPT_PREFIX_NEW + Base64.getEncoder().encodeToString(output);
		} catch (ShortBufferException | NoSuchPaddingException | NoSuchAlgorithmException
				| InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException e) {
			throw new InternalErrorException(SecurityMessageBundle.SD_CRYPTO_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Decrypt the encrypted string using the master secret in the given keystore.
	 *
	 * @param keystorePath The location of the keystore containing the secret.
	 * @param password     The password of the keystore
	 * @param encoded      The encrypted string to decrypt
	 * @return The decrypted data.
	 * @throws IOException              Some IO error.
	 * @throws InvalidKeyException      The key is invalid.
	 * @throws SecurityRuntimeException If the encoded text is not valid encrypted data
	 */
	public byte[] decrypt(Path keystorePath, char[] password, String encoded)
			throws IOException, SecurityRuntimeException, InvalidKeyException {
		assert keystorePath != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "keystorePath");
		assert password != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "password");
		assert encoded != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "encoded");

		try {
			// The key store is loaded and checked even when the input turns out to be legacy data,
			// so it must be readable and valid in both cases.
			final Key key = loadMasterSecret(keystorePath, password);
			if (isCurrentEncrypted(encoded)) {
				return decryptNew(key, encoded);
			} else if (isLegacyEncrypted(encoded)) {
				return decryptLegacy(encoded);
			}
			else {
			    throw new SecurityRuntimeException(SecurityMessageBundle.SECURITY_INVALID_INPUT);
			}	
		} catch (InvalidKeyException e) {
			throw new InternalErrorException(SecurityMessageBundle.SD_CRYPTO_INTERNAL_ERROR, e);
		}
	}

	/**
	 * Decrypt the encrypted string using the supplied key.
	 *
	 * @param masterSecret The secret key used to decrypt the encrypted string.
	 * @return The decrypted data.
	 * @throws SecurityRuntimeException If the encoded text is not valid encrypted data
	 * @throws InvalidKeyException      If the key is invalid
	 */
	public byte[] decrypt(byte[] masterSecret, String encoded) throws SecurityRuntimeException, InvalidKeyException {
		assert encoded != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "encoded");

		// The new-format test must come first, because every new-format string also passes the
		// plain "#!" test.
		if (isCurrentEncrypted(encoded)) {
			// The master secret is only needed for new-format data. Legacy data is decrypted with
			// the legacy public keys, so a null secret is accepted on that path.
			assert masterSecret != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "key");
			return decryptNew(new SecretKeySpec(masterSecret, CRYPTO_ALG_NAME), encoded);
		} else if (isLegacyEncrypted(encoded)) {
			return decryptLegacy(encoded);
		}

	    throw new SecurityRuntimeException(SecurityMessageBundle.SECURITY_INVALID_INPUT);
	}

	/**
	 * Decrypt encoded string using the given key.
	 * 
	 * @param key      The key used to decrypt encoded string.
	 * @param encoded  The encoded string,
	 * @return The decrypted data.
	 * @throws SecurityRuntimeException
	 * @throws InvalidKeyException
	 */
	private byte[] decryptNew(Key key, String encoded) throws SecurityRuntimeException, InvalidKeyException {
		//		This version uses GCM mode of cipher operation, which decrypts and verifies
		//			the content and returns the plain-text bytes.

		final byte[] decoded;
		try {
			decoded = Base64.getDecoder().decode(encoded.substring(SDCrypto.ENCRYPT_PREFIX_NEW.length()));
		} catch (IllegalArgumentException e) {
			throw new SecurityRuntimeException(SecurityMessageBundle.SECURITY_INVALID_INPUT, e);
		}

		// The first 12 bytes (96 / 8) are the IV. Shorter input cannot hold one. Input of 12 to 27
		// bytes has no room for the 16 byte tag and fails the tag check below.
		if (decoded.length < IV_LEN_BITS / Byte.SIZE) {
			throw new SecurityRuntimeException(SecurityMessageBundle.SECURITY_INVALID_INPUT);
		}

		try {
			//	The IV is stored in front of the cipher text.
			final Cipher cipher = Cipher.getInstance(CRYPTO_ALG_SPEC);
			// The IV is read from the first 12 bytes of the decoded data, where encrypt placed it.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(AUTH_TAG_LEN_BITS, decoded, 0, IV_LEN_BITS / Byte.SIZE));
			// The remaining bytes are the cipher text followed by the 16 byte tag. GCM checks the
			// tag before returning any plain text.
			return cipher.doFinal(decoded, IV_LEN_BITS / Byte.SIZE, decoded.length - (IV_LEN_BITS / Byte.SIZE));
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
			throw new InternalErrorException(SecurityMessageBundle.SD_CRYPTO_INTERNAL_ERROR, e);
		} catch (BadPaddingException | IllegalBlockSizeException e) {
			//	Authentication tag check failed. The input is not considered safe.
			throw new SecurityRuntimeException(SecurityMessageBundle.SECURITY_INVALID_INPUT);
		}
	}

	/**
	 * This method decrypts data that was encrypted using the legacy RSA scheme,
	 * trying each legacy public key in turn.
	 *
	 * @param encoded The legacy encrypted string.
	 * @return The decrypted data.
	 * @throws SecurityRuntimeException If no legacy key can decrypt the data.
	 */
	private synchronized byte[] decryptLegacy(String encoded) throws SecurityRuntimeException {
		final int legacyCipherHeaderSize = ENCRYPT_PREFIX.length();

		final byte[] decoded;
		try {
			decoded = Base64.getDecoder().decode(encoded.substring(legacyCipherHeaderSize));
		} catch (IllegalArgumentException e) {
			throw new SecurityRuntimeException(SecurityMessageBundle.SECURITY_INVALID_INPUT, e);
		}

		// Keys are tried in array order: the compiled-in 512 bit key comes before the 4096 bit
		// key, and external keys follow the order given in the property. The first key that
		// decrypts without error wins.
		for (int i = 0; i < legacyPublicKeys.length; ++i) {
			try {
				return legacyCiphers[i].doFinal(decoded);

			} catch (IllegalBlockSizeException | BadPaddingException e) {
				// Reset the cipher and try the next key.
				try {
					// After a failed doFinal the cipher is initialised again, so that the next
					// decryptLegacy call starts from a clean decrypt state.
					legacyCiphers[i].init(Cipher.DECRYPT_MODE, legacyPublicKeys[i]);
				} catch (InvalidKeyException e1) {
					throw new InternalErrorException(SecurityMessageBundle.SD_CRYPTO_INTERNAL_ERROR, e);
				}
			}
		}
		throw new SecurityRuntimeException(SecurityMessageBundle.SECURITY_INVALID_INPUT);
	}

	/**
	 * Generate the key used to encrypt the master secret using the given key store
	 * password.
	 *
	 * @param password The key store password.
	 * @param salt     The salt used in the key derivition function.
	 * @return The store key
	 */
	private Key generateStoreKey(char[] password, byte[] salt) {
		final Key key;
		try {
			// PBKDF2 gives the same 128 bit key for the same password and salt. This is why
			// storing the salt lets loadMasterSecret derive the store key again.
			final PBEKeySpec spec = new PBEKeySpec(password, salt, KEYSTORE_PASSWORD_HASH_ITERATION_COUNT,
					KEY_LEN_BITS);
			// Create the secret used to encrypt the master secret.
			final SecretKeyFactory skf = SecretKeyFactory.getInstance(PASSWORD_ALG_NAME);
			// The derived bytes are wrapped as an AES key so the GCM cipher can use them.
			key = new SecretKeySpec(skf.generateSecret(spec).getEncoded(), CRYPTO_ALG_NAME);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new InternalErrorException(SecurityMessageBundle.SD_CRYPTO_INTERNAL_ERROR, e);
		}
		return key;
	}

	PublicKey[] getLegacyPublicKeys() {
		return legacyPublicKeys;
	}

	boolean isUsingCompiledInLegacyPublicKeys() {
		return usingCompiledInLegacyPublicKeys;
	}
}
