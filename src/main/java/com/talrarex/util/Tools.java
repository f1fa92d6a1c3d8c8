package com.talrarex.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Drobne funkcje pomocnicze na tekstach.
 */
public class Tools {

	private Tools() {
	}

	/**
	 * Czy tekst jest null lub pusty.
	 */
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Dekoduje tekst zapisany w Base64 (UTF-8).
	 */
	public static String decodeStringBase64(String encoded) {
		return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}
}
