/*
 * Reads PositionTranslation records through Hibernate criteria queries. findByLocale selects rows
 * whose locale matches a locale's language tag and turns each requested association into a join
 * fetch. translationExists counts rows with the same locale, translated entity and field type as a
 * given translation. Both hand their criteria to query helpers inherited from
 * HibernateEditableDao.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.PositionTranslation;
import com.valdador.pwfl.translation.configElements.dao.PositionTranslationDao;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class PositionTranslationDaoImpl extends HibernateEditableDao<PositionTranslation, Long> implements PositionTranslationDao {

	@Override
	public List<PositionTranslation> findByLocale(Locale locale, String... joins) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(PositionTranslation.class);
		// The locale column is matched against the language tag, e.g. Locale("pl", "PL") becomes
		// "pl-PL"; a null locale throws NullPointerException here.
		detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
		// Each name in joins is an association path loaded in the same query; with no names,
		// associations load as their mapping defines.
		for (String join : joins) {
			detachedCriteria.setFetchMode(join, FetchMode.JOIN);
		}
		return findByCriteria(detachedCriteria);
	}

	@Override
	public boolean translationExists(PositionTranslation positionTranslation) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(PositionTranslation.class);
		detachedCriteria.add(Restrictions.eq("locale", positionTranslation.getLocale()));
		detachedCriteria.add(Restrictions.eq("translatedEntity", positionTranslation.getTranslatedEntity()));
		detachedCriteria.add(Restrictions.eq("translatedFieldType", positionTranslation.getTranslatedFieldType()));
		// Counts rows instead of loading them; any match means a translation for this locale,
		// entity and field type is already stored.
		return countByCriteria(detachedCriteria) > 0;
	}

}
