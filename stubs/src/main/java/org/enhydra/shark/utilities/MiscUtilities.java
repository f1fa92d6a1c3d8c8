// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/** Small helpers of the engine. */
public class MiscUtilities {

	/** The stored form of a password: its MD5 digest, Base64 encoded. */
	public static String passwordDigest(String pwd) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(pwd.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(d);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
