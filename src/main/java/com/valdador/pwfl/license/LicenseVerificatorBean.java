package com.valdador.pwfl.license;

import org.springframework.stereotype.Component;

/**
 * Pomost do statycznej klasy weryfikatora licencji.
 */
@Component
public class LicenseVerificatorBean {
	/**
	 * Only the user-count check is exposed here; it delegates to the static verifier.
	 */
	public boolean isNextUserAllowed() {
		return LicenseVerificator.isNextUserAllowed();
	}
}
