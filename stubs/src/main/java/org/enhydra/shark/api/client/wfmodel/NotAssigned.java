// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

public class NotAssigned extends org.enhydra.shark.api.RootException {
	public NotAssigned() {
	}

	public NotAssigned(String message) {
		super(message);
	}

	public NotAssigned(String message, Throwable cause) {
		super(message, cause);
	}

	public NotAssigned(Throwable cause) {
		super(cause);
	}
}
