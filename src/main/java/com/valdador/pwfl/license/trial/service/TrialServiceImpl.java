/*
 * Keeps the trial license as at most one stored entity and caches it in memory; saving, updating
 * and removing each clear the cache. readLicense returns an empty license when no row exists.
 * createNewLicense succeeds only when isFirstRun holds, and createDisabledLicense replaces all
 * rows with a disabled license.
 */
package com.valdador.pwfl.license.trial.service;

import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.license.trial.TrialLicense;
import com.valdador.pwfl.license.trial.TrialLicenseEntity;
import com.valdador.pwfl.license.trial.exception.InvalidFirstRunException;
import com.valdador.pwfl.license.trial.exception.InvalidTrialEntitiesCount;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.util.List;

import lombok.extern.log4j.Log4j;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Log4j
public class TrialServiceImpl implements TrialService {

	@Autowired
	private UserFinder userFinder;

	@Autowired
	private ProcessFinder processFinder;

	@Autowired
	private FileFinder fileFinder;

	@Autowired
	private TrialLicenseDao dao;

	@Autowired
	private TransactionWrapper transactionWrapper;

	/**
	 * Last entity read from the store; null means the next read reloads it.
	 */
	private TrialLicenseEntity cache;

	private List<TrialLicenseEntity> findAll() {
		return dao.getAll();
	}

	/**
	 * Loads all rows in a Hibernate transaction and returns the only one, null for an empty table,
	 * or throws with the count when there are two or more.
	 */
	private TrialLicenseEntity readSingleLicenseEntity() throws InvalidTrialEntitiesCount {
		return transactionWrapper.doInHibernateTransaction(session -> {
			List<TrialLicenseEntity> licenseEntities = findAll();
			int size = licenseEntities.size();
			if (size > 1) {
				throw new InvalidTrialEntitiesCount(size);
			} else if (size == 1) {
				return licenseEntities.get(0);
			} else {
				return null;
			}
		});
	}

	private TrialLicenseEntity readLicenseEntity() {
		// Only a non-null result is cached, so an empty table is queried again on each call.
		if (cache == null) {
			cache = readSingleLicenseEntity();
		}
		return cache;
	}

	@Override
	public TrialLicense readLicense() throws InvalidTrialEntitiesCount {
		TrialLicenseEntity entity = readLicenseEntity();
		if (entity == null) {
			return TrialLicense.empty();
		} else {
			return TrialLicense.convert(entity);
		}
	}

	@Transactional
	@Override
	public boolean isFirstRun() {
		// A fresh installation means no license yet, exactly one user, and no processes or files.
		if (readLicense().isEmpty() && userFinder.countAll() == 1 && processFinder.countAll() == 0
				&& fileFinder.countAll() == 0) {
			return true;
		}
		return false;
	}

	@Transactional
	@Override
	public boolean isProcessTimeProper() {
		long trialCreatedDate = readLicense().createdDate().getTime();
		DetachedCriteria criteria = DetachedCriteria.forClass(ProcessEntity.class);
		// Counts processes whose rawCreated is at or before the license creation time in
		// milliseconds; any match makes the result false.
		criteria.add(Restrictions.le("rawCreated", trialCreatedDate));
		return processFinder.count(criteria) == 0;
	}

	@Transactional
	@Override
	public void updateLicense() {
		TrialLicenseEntity entity = readLicenseEntity();
		TrialLicense license = TrialLicense.convert(entity);
		license.updateNextDate();
		entity.setData(license);
		update(entity);
	}

	@Transactional
	@Override
	public TrialLicense createNewLicense() {
		// Refuses to create a license once one exists or the system already holds data.
		if (!isFirstRun()) {
			throw new InvalidFirstRunException();
		}
		TrialLicense license = new TrialLicense();
		TrialLicenseEntity entity = new TrialLicenseEntity();
		entity.setData(license);
		save(entity);
		log.info("New trial license created");
		return license;
	}

	private void removeLicense() {
		// Deletes every row, not only the cached one, so duplicates that would make
		// readSingleLicenseEntity throw are removed too.
		findAll().forEach(license -> dao.delete(license));
		cache = null;
	}

	@Override
	@Transactional
	public void createDisabledLicense() {
		removeLicense();
		TrialLicense license = TrialLicense.disabled();
		TrialLicenseEntity entity = new TrialLicenseEntity();
		entity.setData(license);
		save(entity);
		log.info("Trial license has been disabled");
	}

	private void save(TrialLicenseEntity licenseEntity) {
		dao.save(licenseEntity);
		cache = null;
	}

	private void update(TrialLicenseEntity licenseEntity) {
		dao.update(licenseEntity);
		cache = null;
	}
}
