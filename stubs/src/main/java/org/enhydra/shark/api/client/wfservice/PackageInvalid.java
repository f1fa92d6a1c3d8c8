// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

public class PackageInvalid extends org.enhydra.shark.api.RootException {
	public PackageInvalid() {
	}

	public PackageInvalid(String message) {
		super(message);
	}

	public PackageInvalid(String message, Throwable cause) {
		super(message, cause);
	}

	public PackageInvalid(Throwable cause) {
		super(cause);
	}

	/** The validation errors of the package, as text. */
	public String getXPDLValidationErrors() {
		return getMessage();
	}
}
