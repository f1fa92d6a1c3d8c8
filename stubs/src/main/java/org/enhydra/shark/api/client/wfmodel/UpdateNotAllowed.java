// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

public class UpdateNotAllowed extends org.enhydra.shark.api.RootException {
	public UpdateNotAllowed() {
	}

	public UpdateNotAllowed(String message) {
		super(message);
	}

	public UpdateNotAllowed(String message, Throwable cause) {
		super(message, cause);
	}

	public UpdateNotAllowed(Throwable cause) {
		super(cause);
	}
}
