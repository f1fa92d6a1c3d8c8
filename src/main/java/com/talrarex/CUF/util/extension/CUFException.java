package com.talrarex.CUF.util.extension;

/**
 * Blad funkcji klienta (CUF) zglaszany uzytkownikowi, np. gdy zadanie zostalo juz podjete.
 */
public class CUFException extends Exception {

	private static final long serialVersionUID = 1L;

	public CUFException(String message) {
		super(message);
	}
}
