// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

public class PackageInUse extends org.enhydra.shark.api.RootException {
	public PackageInUse() {
	}

	public PackageInUse(String message) {
		super(message);
	}

	public PackageInUse(String message, Throwable cause) {
		super(message, cause);
	}

	public PackageInUse(Throwable cause) {
		super(cause);
	}
}
