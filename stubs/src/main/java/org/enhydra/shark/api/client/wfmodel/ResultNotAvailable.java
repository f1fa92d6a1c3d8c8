// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfmodel;

public class ResultNotAvailable extends org.enhydra.shark.api.RootException {
	public ResultNotAvailable() {
	}

	public ResultNotAvailable(String message) {
		super(message);
	}

	public ResultNotAvailable(String message, Throwable cause) {
		super(message, cause);
	}

	public ResultNotAvailable(Throwable cause) {
		super(cause);
	}
}
