// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

public class CannotStart extends org.enhydra.shark.api.RootException {
	public CannotStart() {
	}

	public CannotStart(String message) {
		super(message);
	}

	public CannotStart(String message, Throwable cause) {
		super(message, cause);
	}

	public CannotStart(Throwable cause) {
		super(cause);
	}
}
