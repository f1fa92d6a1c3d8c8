// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

public class ConnectFailed extends org.enhydra.shark.api.RootException {
	public ConnectFailed() {
	}

	public ConnectFailed(String message) {
		super(message);
	}

	public ConnectFailed(String message, Throwable cause) {
		super(message, cause);
	}

	public ConnectFailed(Throwable cause) {
		super(cause);
	}
}
