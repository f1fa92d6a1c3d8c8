/*
 * Hibernate repository for ProcessDataTranslation rows. It lists the translations for one locale,
 * fetching any named associations eagerly, and checks whether a translation already exists for the
 * same locale, translated entity and field type. Both methods build a DetachedCriteria and pass it
 * to the inherited finder or counter.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.process.ProcessDataTranslation;
import com.valdador.pwfl.workflow.process.ProcessDataTranslationDao;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ProcessDataTranslationDaoImpl extends HibernateEditableDao<ProcessDataTranslation, Long> implements ProcessDataTranslationDao {

	@Override
	public List<ProcessDataTranslation> findByLocale(Locale locale, String... joins) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ProcessDataTranslation.class);
		// The locale is compared as its language tag, so Locale.forLanguageTag("pl-PL") matches
		// rows whose locale column holds "pl-PL"; a null locale throws here.
		detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
		for (String join : joins) {
			// Each join path is fetched in the same SQL statement; with no joins passed, the
			// default fetch modes apply.
			detachedCriteria.setFetchMode(join, FetchMode.JOIN);
		}
		return findByCriteria(detachedCriteria);
	}

	@Override
	public boolean translationExists(ProcessDataTranslation processDataTranslation) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ProcessDataTranslation.class);
		// Unlike findByLocale, this compares the locale value exactly as the given translation
		// holds it.
		detachedCriteria.add(Restrictions.eq("locale", processDataTranslation.getLocale()));
		detachedCriteria.add(Restrictions.eq("translatedEntity", processDataTranslation.getTranslatedEntity()));
		detachedCriteria.add(Restrictions.eq("translatedFieldType", processDataTranslation.getTranslatedFieldType()));
		// The id is not part of the criteria, so a translation that is already saved counts as
		// existing itself.
		return countByCriteria(detachedCriteria) > 0;
	}
}
