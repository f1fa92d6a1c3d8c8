/*
 * Common contract for the GCM and non-GCM file ciphers. One method encrypts with a freshly
 * generated key, and the other decrypts with a key given as text. The key and IV can then be read
 * back as text for storage.
 */
package com.valdador.pwfl.workflow.cipher;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Interface for file encryption/decryption
 */
public interface FileCipher {
	InputStream getEncrypted(InputStream is) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException;
	InputStream getDecrypted(InputStream is,String sKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException;
	String getCipherKey();
	/**
	 * FileCipherImpl returns null here, and CipherManager.decryptFile uses that to choose the
	 * non-GCM path.
	 */
	String getCipherIV();
}
