// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api;

public class RootException extends Exception {
	public RootException() {
	}

	public RootException(String message) {
		super(message);
	}

	public RootException(String message, Throwable cause) {
		super(message, cause);
	}

	public RootException(Throwable cause) {
		super(cause);
	}
}
