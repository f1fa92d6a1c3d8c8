// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfbase;

public class InvalidQuery extends org.enhydra.shark.api.RootException {
	public InvalidQuery() {
	}

	public InvalidQuery(String message) {
		super(message);
	}

	public InvalidQuery(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidQuery(Throwable cause) {
		super(cause);
	}
}
