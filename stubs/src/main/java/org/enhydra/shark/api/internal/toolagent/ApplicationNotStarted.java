// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.toolagent;

public class ApplicationNotStarted extends org.enhydra.shark.api.RootException {
	public ApplicationNotStarted() {
	}

	public ApplicationNotStarted(String message) {
		super(message);
	}

	public ApplicationNotStarted(String message, Throwable cause) {
		super(message, cause);
	}

	public ApplicationNotStarted(Throwable cause) {
		super(cause);
	}
}
