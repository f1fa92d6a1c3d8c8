package com.talrarex.struts.action.util;

import com.talrarex.security.TextCipher;

/**
 * Szyfrowanie hasel przechowywanych w bazie (np. haslo uzytkownika domeny LDAP), ktore system musi
 * potem odczytac. Szyfruje kluczem systemu przez TextCipher.
 */
public class DesEncrypter {

	public String encrypt(String text) {
		try {
			return TextCipher.encrypt(text);
		} catch (Exception e) {
			throw new IllegalStateException("Nie udalo sie zaszyfrowac tekstu", e);
		}
	}

	public String decrypt(String encryptedText) {
		try {
			return TextCipher.decrypt(encryptedText);
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Nie udalo sie odszyfrowac tekstu", e);
		}
	}
}
