// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

public class InvalidResource extends org.enhydra.shark.api.RootException {
	public InvalidResource() {
	}

	public InvalidResource(String message) {
		super(message);
	}

	public InvalidResource(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidResource(Throwable cause) {
		super(cause);
	}
}
