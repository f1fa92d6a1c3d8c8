// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

public class ExternalPackageInvalid extends org.enhydra.shark.api.RootException {
	public ExternalPackageInvalid() {
	}

	public ExternalPackageInvalid(String message) {
		super(message);
	}

	public ExternalPackageInvalid(String message, Throwable cause) {
		super(message, cause);
	}

	public ExternalPackageInvalid(Throwable cause) {
		super(cause);
	}

	/** The validation errors of the package, as text. */
	public String getXPDLValidationErrors() {
		return getMessage();
	}
}
