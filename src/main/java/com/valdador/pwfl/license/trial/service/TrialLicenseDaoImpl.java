/*
 * Implements TrialLicenseDao by inheriting everything from the generic HibernateEditableDao, with
 * no behaviour of its own.
 */
package com.valdador.pwfl.license.trial.service;

import com.valdador.pwfl.license.trial.TrialLicenseEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * Marked as a Spring repository bean so it can be injected.
 */
@Repository
public class TrialLicenseDaoImpl extends HibernateEditableDao<TrialLicenseEntity, Long> implements TrialLicenseDao {

}
