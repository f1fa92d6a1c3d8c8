// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

public class AlreadyRunning extends org.enhydra.shark.api.RootException {
	public AlreadyRunning() {
	}

	public AlreadyRunning(String message) {
		super(message);
	}

	public AlreadyRunning(String message, Throwable cause) {
		super(message, cause);
	}

	public AlreadyRunning(Throwable cause) {
		super(cause);
	}
}
