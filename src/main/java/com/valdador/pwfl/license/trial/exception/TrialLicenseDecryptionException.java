/*
 * Unchecked exception that only wraps the underlying failure as its cause.
 */
package com.valdador.pwfl.license.trial.exception;

public class TrialLicenseDecryptionException extends RuntimeException {

	public TrialLicenseDecryptionException(Throwable ex) {
		super(ex);
	}

}
