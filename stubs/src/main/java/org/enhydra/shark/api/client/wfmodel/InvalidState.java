// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

public class InvalidState extends org.enhydra.shark.api.RootException {
	public InvalidState() {
	}

	public InvalidState(String message) {
		super(message);
	}

	public InvalidState(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidState(Throwable cause) {
		super(cause);
	}
}
