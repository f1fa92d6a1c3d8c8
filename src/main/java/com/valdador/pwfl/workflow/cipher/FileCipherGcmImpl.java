/*
 * Encrypts and decrypts whole streams with the given algorithm in GCM mode without padding,
 * buffering the full result in memory and returning it as a byte-array stream. Encryption
 * generates a new key and a random 12-byte IV and keeps both in fields. getCipherKey and
 * getCipherIV then render them as comma-separated signed byte values. Decryption parses the key
 * from such text and takes the IV from an earlier setCipherIV call, so the instance carries state
 * between calls.
 */
package com.valdador.pwfl.workflow.cipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

/**
 * GCM mode encryption/decryption implementation
 */
@Slf4j
public class FileCipherGcmImpl implements FileCipher {
	
	private final String algorithm;
	/**
	 * Stays 0 when the one-argument constructor is used; only getEncrypted reads it.
	 */
	private int keyLength;
	/**
	 * Null until getEncrypted or getDecrypted runs, so getCipherKey must be called after one of
	 * them.
	 */
	private SecretKey key;
	/**
	 * Set by getEncrypted or by setCipherIV; getDecrypted uses it as it is, so setCipherIV must be
	 * called first.
	 */
	private byte[] iv;
	
	// GCM parameters
	private static final int GCM_TAG_LENGTH = 128; // 128 bits
	private static final int GCM_IV_LENGTH = 12;   // 12 bytes for GCM
	
	public FileCipherGcmImpl(String algorithm, int keyLength) {
		this.algorithm = algorithm;
		this.keyLength = keyLength;
	}
	
	public FileCipherGcmImpl(String algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	public InputStream getEncrypted(InputStream is) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
		CipherInputStream cis = null;
		
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// Generate a secret key
			KeyGenerator kgen = KeyGenerator.getInstance(algorithm);
			kgen.init(keyLength);
			key = kgen.generateKey();
			
			// Generate IV (Initialization Vector)
			iv = new byte[GCM_IV_LENGTH];
			SecureRandom random = new SecureRandom();
			// The IV is not secret, but it must be stored, because decryption needs exactly the
			// same bytes.
			random.nextBytes(iv);
			
			// Create cipher with GCM mode
			Cipher cipher = Cipher.getInstance(algorithm + "/GCM/NoPadding");
			GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
			cipher.init(Cipher.ENCRYPT_MODE, key, gcmParameterSpec);
			
			cis = new CipherInputStream(is, cipher);
			// The whole cipher output is copied into memory, including the 128-bit authentication
			// tag that GCM adds at the end.
			IOUtils.copy(cis, out);
			
			return new ByteArrayInputStream(out.toByteArray());
			
		} catch (InvalidAlgorithmParameterException e) {
			log.error("Invalid algorithm parameter for GCM mode", e);
			throw new IOException("Failed to encrypt file with GCM mode", e);
		} finally {
			// Closing the CipherInputStream also closes the caller's source stream.
			if (cis != null) {
				cis.close();
			}
		}
	}

	@Override
	public InputStream getDecrypted(InputStream is, String sKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
		CipherInputStream cis = null;
		
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// Decode the secret key
			byte[] raw = getCipherKey(sKey);
			key = new SecretKeySpec(raw, 0, raw.length, algorithm);
			
			// Create cipher with GCM mode
			Cipher cipher = Cipher.getInstance(algorithm + "/GCM/NoPadding");
			// iv must already hold the value used at encryption, normally restored through
			// setCipherIV.
			GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
			cipher.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec);
			
			cis = new CipherInputStream(is, cipher);
			IOUtils.copy(cis, out);
			
			return new ByteArrayInputStream(out.toByteArray());
			
		} catch (InvalidAlgorithmParameterException e) {
			log.error("Invalid algorithm parameter for GCM mode", e);
			throw new IOException("Failed to decrypt file with GCM mode", e);
		} finally {
			if (cis != null) {
				cis.close();
			}
		}
	}
	
	/**
	 * Set the initialization vector (IV) from a string
	 * This is needed for decryption
	 */
	public void setCipherIV(String sIV) {
		this.iv = parseIVFromString(sIV);
	}
	
	@Override
	public String getCipherKey() {
		byte[] raw = key.getEncoded();
		return bytesToString(raw);
	}
	
	@Override
	public String getCipherIV() {
		return bytesToString(iv);
	}
	
	private byte[] getCipherKey(String sKey) {
		return parseBytesFromString(sKey);
	}
	
	private byte[] parseIVFromString(String sIV) {
		return parseBytesFromString(sIV);
	}
	
	/**
	 * Joins signed byte values with commas; for example, {-12, 5, 127} becomes "-12,5,127".
	 */
	private String bytesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(bytes[i]);
		}
		return sb.toString();
	}
	
	private byte[] parseBytesFromString(String sBytes) {
		String[] byteValues = sBytes.split(",");
		byte[] bytes = new byte[byteValues.length];
		for (int i = 0; i < bytes.length; i++) {
			// Each part is trimmed and must lie in -128..127, otherwise Byte.parseByte throws
			// NumberFormatException; for example, "-12, 5,127" yields {-12, 5, 127}.
			bytes[i] = Byte.parseByte(byteValues[i].trim());
		}
		return bytes;
	}
}
