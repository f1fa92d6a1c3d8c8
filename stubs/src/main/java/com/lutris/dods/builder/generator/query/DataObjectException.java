// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.dods.builder.generator.query;

public class DataObjectException extends Exception {
	public DataObjectException() {
	}

	public DataObjectException(String message) {
		super(message);
	}

	public DataObjectException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataObjectException(Throwable cause) {
		super(cause);
	}
}
