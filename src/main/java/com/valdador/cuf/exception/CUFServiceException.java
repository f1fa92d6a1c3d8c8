package com.valdador.cuf.exception;

/**
 * Blad uslugi CUF (np. nieczytelny plik lub brak wymaganej strony arkusza); szczegoly w logu lub w
 * przyczynie.
 */
public class CUFServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CUFServiceException() {
		super();
	}

	public CUFServiceException(Throwable cause) {
		super(cause);
	}
}
