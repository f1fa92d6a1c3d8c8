// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

public class InvalidData extends org.enhydra.shark.api.RootException {
	public InvalidData() {
	}

	public InvalidData(String message) {
		super(message);
	}

	public InvalidData(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidData(Throwable cause) {
		super(cause);
	}
}
