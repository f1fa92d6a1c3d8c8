// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.util;

public class KeywordValueException extends Exception {
	public KeywordValueException() {
	}

	public KeywordValueException(String message) {
		super(message);
	}

	public KeywordValueException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeywordValueException(Throwable cause) {
		super(cause);
	}
}
