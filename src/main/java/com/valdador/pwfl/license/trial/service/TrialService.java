/*
 * Contract for reading, checking, updating and disabling the single stored trial license,
 * including detection of a fresh installation.
 */
package com.valdador.pwfl.license.trial.service;

import com.valdador.pwfl.license.trial.TrialLicense;

public interface TrialService {

	/**
	 * @return Wrapped license information
	 */
	TrialLicense readLicense();

	boolean isFirstRun();

	boolean isProcessTimeProper();

	void updateLicense();

	TrialLicense createNewLicense();

	void createDisabledLicense();
}
