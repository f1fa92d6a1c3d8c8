/*
 * Encrypts and decrypts short texts with a single AES key that is loaded once. encrypt outputs IV
 * followed by ciphertext and tag, encoded as URL-safe Base64 without padding, and decrypt splits
 * that same layout apart. getKey reads the key file or generates and writes it on first use, and
 * every later call reuses the cached key.
 */
package com.talrarex.security;

import com.valdador.pwfl.config.home.HomeDirectory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Szyfrowanie krotkich tekstow (tokeny, sekrety, klucze API) przechowywanych w bazie lub
 * przekazywanych w linkach. AES/GCM; klucz systemu jest tworzony przy pierwszym uzyciu i
 * trzymany w katalogu domowym (security/text-cipher.key). Wynik: Base64 (URL-safe) z IV na poczatku.
 */
public final class TextCipher {

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int KEY_BITS = 256;
	/**
	 * Each call draws a fresh random 12-byte IV, because reusing an IV under the same key breaks
	 * GCM.
	 */
	private static final int IV_BYTES = 12;
	/**
	 * doFinal appends this 16-byte tag, so the ciphertext is 16 bytes longer than the text.
	 */
	private static final int TAG_BITS = 128;
	private static final String KEY_FILE = "security/text-cipher.key";

	private static final SecureRandom RANDOM = new SecureRandom();

	private static volatile SecretKey key;

	private TextCipher() {
	}

	public static String encrypt(String text) throws Exception {
		byte[] iv = new byte[IV_BYTES];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		ByteBuffer buffer = ByteBuffer.allocate(iv.length + encrypted.length);
		buffer.put(iv).put(encrypted);
		// A 5-byte text gives 12 + 5 + 16 = 33 bytes, which encodes to 44 characters.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.array());
	}

	public static String decrypt(String encryptedText) throws Exception {
		byte[] data = Base64.getUrlDecoder().decode(encryptedText);
		// The input must hold the IV and at least one more byte.
		if (data.length <= IV_BYTES) {
			throw new IllegalArgumentException("Niepoprawny zaszyfrowany tekst");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
		// doFinal verifies the tag, so a wrong key or altered input throws AEADBadTagException
		// instead of returning text.
		byte[] decrypted = cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	private static SecretKey getKey() throws Exception {
		// Double-checked locking on the volatile field, so only the first callers synchronize.
		SecretKey result = key;
		if (result == null) {
			synchronized (TextCipher.class) {
				if (key == null) {
					key = loadOrCreateKey(HomeDirectory.getInstance().path(KEY_FILE));
				}
				result = key;
			}
		}
		return result;
	}

	private static SecretKey loadOrCreateKey(Path keyFile) throws Exception {
		if (Files.exists(keyFile)) {
			// The file holds the raw key bytes in standard Base64.
			byte[] encoded = Base64.getDecoder().decode(Files.readAllBytes(keyFile));
			return new SecretKeySpec(encoded, ALGORITHM);
		}
		KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
		generator.init(KEY_BITS, RANDOM);
		SecretKey newKey = generator.generateKey();
		Files.createDirectories(keyFile.getParent());
		// CREATE_NEW makes the write fail if the file appeared in the meantime, rather than
		// overwriting a key that may already have encrypted data.
		Files.write(keyFile, Base64.getEncoder().encode(newKey.getEncoded()), StandardOpenOption.CREATE_NEW);
		return newKey;
	}
}
