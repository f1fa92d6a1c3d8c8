// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.toolagent;

public class ApplicationBusy extends org.enhydra.shark.api.RootException {
	public ApplicationBusy() {
	}

	public ApplicationBusy(String message) {
		super(message);
	}

	public ApplicationBusy(String message, Throwable cause) {
		super(message, cause);
	}

	public ApplicationBusy(Throwable cause) {
		super(cause);
	}
}
