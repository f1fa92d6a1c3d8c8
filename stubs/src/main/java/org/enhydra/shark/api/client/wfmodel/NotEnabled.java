// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

public class NotEnabled extends org.enhydra.shark.api.RootException {
	public NotEnabled() {
	}

	public NotEnabled(String message) {
		super(message);
	}

	public NotEnabled(String message, Throwable cause) {
		super(message, cause);
	}

	public NotEnabled(Throwable cause) {
		super(cause);
	}
}
