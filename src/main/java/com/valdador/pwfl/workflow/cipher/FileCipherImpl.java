/*
 * Encrypts and decrypts whole streams with Cipher.getInstance(algorithm), giving no explicit mode,
 * padding or IV, and buffers the full output in memory. Encryption generates a new key and keeps
 * it in a field for getCipherKey, which writes it as comma-separated signed bytes. Decryption
 * rebuilds the key from that text. getCipherIV always returns null, and CipherManager uses that to
 * tell these files apart from GCM ones.
 */
package com.valdador.pwfl.workflow.cipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class FileCipherImpl implements FileCipher {
	
	private Logger log = Logger.getLogger(FileCipherImpl.class);
	
	private String algorithm;
	/**
	 * Stays 0 with the one-argument constructor, which the decrypt path uses; only getEncrypted
	 * reads it.
	 */
	private int keyLength;
	private SecretKey key;
	

	public FileCipherImpl(String algorithm, int keyLength){
		this.algorithm = algorithm;
		this.keyLength = keyLength;
		
	}
	
	public FileCipherImpl(String algorithm){
		this.algorithm = algorithm;
	}
	
	
	@Override
	public InputStream getEncrypted(InputStream is) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {

		CipherInputStream cis = null;
		ByteArrayOutputStream out = null;
		
		try{
			// Generate a secret key
			KeyGenerator kgen = KeyGenerator.getInstance(algorithm);
			kgen.init(keyLength);
			key = kgen.generateKey();
			

			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, key);

			cis = new CipherInputStream(is, cipher);
			out = new ByteArrayOutputStream();
			IOUtils.copy(cis, out);

			return new ByteArrayInputStream(out.toByteArray());

		} finally {
			// The returned stream holds its own copy of the bytes, so closing out and cis here
			// does not affect it.
			if (out != null)
				out.close();
			if (cis != null)
				cis.close();
		}

	}

 

	@Override
	public InputStream getDecrypted(InputStream is, String sKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
		
		CipherInputStream cis = null;
		ByteArrayOutputStream out = null;
		try{

			byte[] raw = getCipherKey(sKey);
			key = new SecretKeySpec(raw, 0, raw.length, algorithm);
			
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, key);

			cis = new CipherInputStream(is, cipher);
			out = new ByteArrayOutputStream();
			IOUtils.copy(cis, out);

			return new ByteArrayInputStream(out.toByteArray());

		} finally {
			if (out != null)
				out.close();
			if (cis != null)
				cis.close();

		}

	}
	
	@Override
	public String getCipherKey(){
		// key must already have been set by getEncrypted or getDecrypted; for example, key bytes
		// {7, -1} give "7,-1".
		byte[] raw = key.getEncoded();
		String sRawKey = "";
		for(int i=0;i<raw.length;i++){
			if(sRawKey!="") sRawKey = sRawKey+",";
			sRawKey = sRawKey+raw[i];
		}
		return sRawKey;
	}

	@Override
	public String getCipherIV() {
		return null;
	}

	
	
	/**
	 * Reverses getCipherKey. Unlike the GCM class, it does not trim the parts, so "7, -1" would
	 * make Byte.valueOf throw NumberFormatException.
	 */
	private byte[] getCipherKey(String sKey){
		
		String[] byteValues = sKey.split(",");
		byte[] raw = new byte[byteValues.length];
		int len = raw.length;
		for (int i=0;i<len;i++)
		    raw[i] = Byte.valueOf(byteValues[i]);
		
		return raw;
	}


}
