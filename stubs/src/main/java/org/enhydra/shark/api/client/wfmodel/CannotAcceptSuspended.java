// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

public class CannotAcceptSuspended extends org.enhydra.shark.api.RootException {
	public CannotAcceptSuspended() {
	}

	public CannotAcceptSuspended(String message) {
		super(message);
	}

	public CannotAcceptSuspended(String message, Throwable cause) {
		super(message, cause);
	}

	public CannotAcceptSuspended(Throwable cause) {
		super(cause);
	}
}
