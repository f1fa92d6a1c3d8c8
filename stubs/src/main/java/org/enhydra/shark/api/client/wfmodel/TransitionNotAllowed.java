// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

public class TransitionNotAllowed extends org.enhydra.shark.api.RootException {
	public TransitionNotAllowed() {
	}

	public TransitionNotAllowed(String message) {
		super(message);
	}

	public TransitionNotAllowed(String message, Throwable cause) {
		super(message, cause);
	}

	public TransitionNotAllowed(Throwable cause) {
		super(cause);
	}
}
