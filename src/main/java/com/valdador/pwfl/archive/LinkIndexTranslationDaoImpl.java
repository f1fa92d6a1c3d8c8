/*
 * Provides data access for LinkIndexTranslation entities. It lists the translations stored for a
 * locale and checks whether a translation already exists for the same locale, translated entity
 * and field type.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.LinkIndexTranslation;
import com.valdador.pwfl.translation.configElements.dao.LinkIndexTranslationDao;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class LinkIndexTranslationDaoImpl extends HibernateEditableDao<LinkIndexTranslation, Long> implements LinkIndexTranslationDao {

	/**
	 * Compares the locale by its BCP 47 language tag, so Locale("pl", "PL") matches rows that
	 * store "pl-PL". Each name in joins is fetched eagerly in the same SQL join.
	 */
	@Override
	public List<LinkIndexTranslation> findByLocale(Locale locale, String... joins) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(LinkIndexTranslation.class);
		detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
		for (String join : joins) {
			detachedCriteria.setFetchMode(join, FetchMode.JOIN);
		}
		return findByCriteria(detachedCriteria);
	}

	/**
	 * Counts rows that match all three of the given translation's locale, translated entity and
	 * field type, and returns true when there is at least one. The locale value is used as stored
	 * on the object, without conversion to a tag.
	 */
	@Override
	public boolean translationExists(LinkIndexTranslation linkIndexTranslation) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(LinkIndexTranslation.class);
		detachedCriteria.add(Restrictions.eq("locale", linkIndexTranslation.getLocale()));
		detachedCriteria.add(Restrictions.eq("translatedEntity", linkIndexTranslation.getTranslatedEntity()));
		detachedCriteria.add(Restrictions.eq("translatedFieldType", linkIndexTranslation.getTranslatedFieldType()));

		return countByCriteria(detachedCriteria) > 0;
	}

}
