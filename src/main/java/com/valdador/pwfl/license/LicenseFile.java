/*
 * Holds a license's encrypted bytes and RSA public key, built either from a stream or from the two
 * byte arrays stored in the database. Stream input is text with two hex parts joined by a fixed
 * separator.
 */
package com.valdador.pwfl.license;

import com.valdador.pwfl.license.exceptions.LicenseInvalidException;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

public class LicenseFile {

	private static final String SEPARATOR = "GHyuHJ6;7gh6GH669";
	private byte[] encryptedData;
	private PublicKey publicKey;

	public LicenseFile(InputStream is) throws Exception {
		byte[] data = IOUtils.toByteArray(is);
		// Bytes decode with the platform default charset; anything but exactly two parts, such as
		// a missing separator, is rejected.
		String[] result = new String(data).split(SEPARATOR);
		if (result.length != 2) {
			throw new LicenseInvalidException();
		}
		encryptedData = Hex.decodeHex(result[0].toCharArray());
		setPublicKey(Hex.decodeHex(result[1].toCharArray()));
	}

	public LicenseFile(byte[] encryptedData, byte[] publicKey) throws Exception {
		this.encryptedData = encryptedData;
		setPublicKey(publicKey);
	}

	public byte[] getEncryptedData() {
		return encryptedData;
	}

	public void setEncryptedData(byte[] encryptedData) {
		this.encryptedData = encryptedData;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public void setPublicKey(byte[] publicKey) throws NoSuchAlgorithmException,
			InvalidKeySpecException {
		// The key bytes must be an X.509 encoded RSA key, otherwise generatePublic throws
		// InvalidKeySpecException.
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		this.publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(
				publicKey));
	}
}
