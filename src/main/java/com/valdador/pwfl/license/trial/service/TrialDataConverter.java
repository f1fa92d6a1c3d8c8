/*
 * Turns text into stored trial bytes by encrypting it with TextCipher and then gzip-compressing
 * the result. The reverse path decompresses first and then decrypts. In both directions, any
 * failure is rethrown as an unchecked TrialLicenseDecryptionException.
 */
package com.valdador.pwfl.license.trial.service;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.license.trial.exception.TrialLicenseDecryptionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class TrialDataConverter {

	public static byte[] convert(String data) {
		try {
			// getBytes uses the platform default charset, and convert(byte[]) rebuilds the text
			// with new String under that same default, so both must run with matching charsets.
			byte[] resultData = TextCipher.encrypt(data).getBytes();
			return compress(resultData);
		} catch (Exception ex) {
			throw new TrialLicenseDecryptionException(ex);
		}
	}

	public static String convert(byte[] data) {
		try {
			byte[] uncompressedData = uncompress(data);
			return TextCipher.decrypt(new String(uncompressedData));
		} catch (Exception ex) {
			throw new TrialLicenseDecryptionException(ex);
		}
	}

	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		OutputStream stream = new GZIPOutputStream(byteStream);
		stream.write(data);
		// Closing the gzip stream writes its trailer, so byteStream must be read only after this.
		stream.close();
		byte[] result = byteStream.toByteArray();
		return result;
	}

	public static byte[] uncompress(byte[] data) throws IOException {
		InputStream stream = new GZIPInputStream(new ByteArrayInputStream(data));
		byte[] result = IOUtils.toByteArray(stream);
		return result;
	}

}
