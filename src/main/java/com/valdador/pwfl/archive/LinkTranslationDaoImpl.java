/*
 * Provides data access for LinkTranslation entities. It lists the translations stored for a locale
 * and checks whether one already exists for a given locale, translated entity and field type.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.LinkTranslation;
import com.valdador.pwfl.translation.configElements.dao.LinkTranslationDao;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class LinkTranslationDaoImpl extends HibernateEditableDao<LinkTranslation, Long> implements LinkTranslationDao {

	/**
	 * Compares the locale by its BCP 47 language tag, so Locale("pl", "PL") matches "pl-PL". Each
	 * name in joins is fetched eagerly in the same SQL join.
	 */
	@Override
	public List<LinkTranslation> findByLocale(Locale locale, String... joins) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(LinkTranslation.class);
		detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
		for (String join : joins) {
			detachedCriteria.setFetchMode(join, FetchMode.JOIN);
		}
		return findByCriteria(detachedCriteria);
	}

	/**
	 * Returns true when at least one row matches all three of locale, translated entity and field
	 * type. The locale is compared as returned by getLocale, with no tag conversion.
	 */
	@Override
	public boolean translationExists(LinkTranslation linkTranslation) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(LinkTranslation.class);
		detachedCriteria.add(Restrictions.eq("locale", linkTranslation.getLocale()));
		detachedCriteria.add(Restrictions.eq("translatedEntity", linkTranslation.getTranslatedEntity()));
		detachedCriteria.add(Restrictions.eq("translatedFieldType", linkTranslation.getTranslatedFieldType()));

		return countByCriteria(detachedCriteria) > 0;
	}

}
