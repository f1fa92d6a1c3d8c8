package com.talrarex.struts.action.util;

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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Szyfrowanie hasel przechowywanych w bazie (np. haslo uzytkownika domeny LDAP), ktore system musi
 * potem odczytac. DES/CBC; klucz systemu jest tworzony przy pierwszym uzyciu i trzymany w katalogu
 * domowym (security/des-encrypter.key). Wynik: Base64 z IV na poczatku.
 */
public class DesEncrypter {

	private static final String ALGORITHM = "DES";
	private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";
	private static final int IV_BYTES = 8;
	private static final String KEY_FILE = "security/des-encrypter.key";

	private static final SecureRandom RANDOM = new SecureRandom();

	private static volatile SecretKey key;

	public String encrypt(String text) {
		try {
			byte[] iv = new byte[IV_BYTES];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (Exception e) {
			throw new IllegalStateException("Nie udalo sie zaszyfrowac tekstu", e);
		}
	}

	public String decrypt(String encryptedText) {
		try {
			byte[] data = Base64.getDecoder().decode(encryptedText);
			if (data.length <= IV_BYTES) {
				throw new IllegalArgumentException("Niepoprawny zaszyfrowany tekst");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_BYTES));
			return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Nie udalo sie odszyfrowac tekstu", e);
		}
	}

	private static SecretKey getKey() throws Exception {
		SecretKey result = key;
		if (result == null) {
			synchronized (DesEncrypter.class) {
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
			return new SecretKeySpec(Base64.getDecoder().decode(Files.readAllBytes(keyFile)), ALGORITHM);
		}
		SecretKey newKey = KeyGenerator.getInstance(ALGORITHM).generateKey();
		Files.createDirectories(keyFile.getParent());
		Files.write(keyFile, Base64.getEncoder().encode(newKey.getEncoded()), StandardOpenOption.CREATE_NEW);
		return newKey;
	}
}
