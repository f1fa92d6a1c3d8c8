// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

public class PackageUpdateNotAllowed extends org.enhydra.shark.api.RootException {
	public PackageUpdateNotAllowed() {
	}

	public PackageUpdateNotAllowed(String message) {
		super(message);
	}

	public PackageUpdateNotAllowed(String message, Throwable cause) {
		super(message, cause);
	}

	public PackageUpdateNotAllowed(Throwable cause) {
		super(cause);
	}
}
