// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

public class NotConnected extends org.enhydra.shark.api.RootException {
	public NotConnected() {
	}

	public NotConnected(String message) {
		super(message);
	}

	public NotConnected(String message, Throwable cause) {
		super(message, cause);
	}

	public NotConnected(Throwable cause) {
		super(cause);
	}
}
