/*
 * Hibernate DAO for document class index translations. It reads all translations of one locale,
 * with chosen associations fetched by join, and checks whether a translation for the same locale,
 * entity and field type is already stored. Both methods build a DetachedCriteria and pass it to
 * the inherited finder or counter.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.DocumentClassIndexTranslation;
import com.valdador.pwfl.translation.configElements.dao.DocumentClassIndexTranslationDao;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class DocumentClassIndexTranslationDaoImpl extends HibernateEditableDao<DocumentClassIndexTranslation, Long> implements DocumentClassIndexTranslationDao {

	@Override
	public List<DocumentClassIndexTranslation> findByLocale(Locale locale, String... joins) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DocumentClassIndexTranslation.class);
		// The locale is compared as its language tag, e.g. Locale("pl", "PL") becomes "pl-PL". A
		// null locale throws NullPointerException.
		detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
		for (String join : joins) {
			// Each name in joins is an association path fetched in the same query; an empty array
			// fetches none.
			detachedCriteria.setFetchMode(join, FetchMode.JOIN);
		}
		return findByCriteria(detachedCriteria);
	}

	@Override
	public boolean translationExists(DocumentClassIndexTranslation documentClassIndexTranslation) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DocumentClassIndexTranslation.class);
		detachedCriteria.add(Restrictions.eq("locale", documentClassIndexTranslation.getLocale()));
		detachedCriteria.add(Restrictions.eq("translatedEntity", documentClassIndexTranslation.getTranslatedEntity()));
		detachedCriteria.add(Restrictions.eq("translatedFieldType", documentClassIndexTranslation.getTranslatedFieldType()));

		// Any count above zero means a duplicate, and the service then rejects the new translation
		// for that combination.
		return countByCriteria(detachedCriteria) > 0;
	}

}
