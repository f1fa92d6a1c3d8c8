/*
 * DAO contract for TrialLicenseEntity keyed by Long, adding nothing to EditableDao.
 */
package com.valdador.pwfl.license.trial.service;

import com.valdador.pwfl.license.trial.TrialLicenseEntity;
import com.valdador.pwfl.support.EditableDao;

public interface TrialLicenseDao extends EditableDao<TrialLicenseEntity, Long> {
	
}
