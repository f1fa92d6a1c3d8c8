/*
 * Hibernate repository for document class translations, built on the generic editable DAO.
 * findByLocale lists the translations stored under one locale's language tag and can fetch named
 * associations eagerly. translationExists counts rows that share a translation's locale,
 * translated entity and field type.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.DocumentClassTranslation;
import com.valdador.pwfl.translation.configElements.dao.DocumentClassTranslationDao;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class DocumentClassTranslationDaoImpl extends HibernateEditableDao<DocumentClassTranslation, Long> implements DocumentClassTranslationDao {

	@Override
	public List<DocumentClassTranslation> findByLocale(Locale locale, String... joins) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DocumentClassTranslation.class);
		// The locale is compared as its language tag, e.g. Locale("pl", "PL") becomes "pl-PL". A
		// null locale throws NullPointerException.
		detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
		for (String join : joins) {
			// Each named association is loaded in the same SQL join instead of lazily; an empty
			// joins array leaves every association at its mapped fetch mode.
			detachedCriteria.setFetchMode(join, FetchMode.JOIN);
		}
		return findByCriteria(detachedCriteria);
	}

	@Override
	public boolean translationExists(DocumentClassTranslation documentClassTranslation) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DocumentClassTranslation.class);
		detachedCriteria.add(Restrictions.eq("locale", documentClassTranslation.getLocale()));
		detachedCriteria.add(Restrictions.eq("translatedEntity", documentClassTranslation.getTranslatedEntity()));
		detachedCriteria.add(Restrictions.eq("translatedFieldType", documentClassTranslation.getTranslatedFieldType()));

		// Any count above zero gives true, so several matching rows also give true, and an already
		// saved translation matches its own row.
		return countByCriteria(detachedCriteria) > 0;
	}

}
