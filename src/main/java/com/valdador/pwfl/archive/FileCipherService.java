/*
 * Declares encryption and decryption of archive content. The stream forms take an algorithm name,
 * and the file-id forms work on stored files.
 */
package com.valdador.pwfl.archive;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Encrypts and decrypts archive files, as streams or stored files of a document class.
 */
public interface FileCipherService {

	/**
	 * Takes a key length, not a key. The key that was used comes back as
	 * EncryptedFile.getCipherKey(), which decryptFile needs to read the stream again.
	 */
	EncryptedFile encryptFile(InputStream inputStream, String algorithm, int keyLength)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException;

	InputStream decryptFile(InputStream inputStream, String algorithm, String key)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException;

	/**
	 * Works on a stored file by id and returns nothing.
	 */
	void encryptFile(Long fileId) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException;

	void decryptFile(Long fileId) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException;
}
