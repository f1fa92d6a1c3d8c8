// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

public class CannotComplete extends org.enhydra.shark.api.RootException {
	public CannotComplete() {
	}

	public CannotComplete(String message) {
		super(message);
	}

	public CannotComplete(String message, Throwable cause) {
		super(message, cause);
	}

	public CannotComplete(Throwable cause) {
		super(cause);
	}
}
