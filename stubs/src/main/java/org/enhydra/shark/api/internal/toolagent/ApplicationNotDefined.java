// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.internal.toolagent;

public class ApplicationNotDefined extends org.enhydra.shark.api.RootException {
	public ApplicationNotDefined() {
	}

	public ApplicationNotDefined(String message) {
		super(message);
	}

	public ApplicationNotDefined(String message, Throwable cause) {
		super(message, cause);
	}

	public ApplicationNotDefined(Throwable cause) {
		super(cause);
	}
}
