/*
 * Hibernate implementation of the translation DAO, built on detached criteria run by the shared
 * editable base class. findByLocale filters on the locale's language tag string and can eagerly
 * fetch named associations, while translationExists counts rows matching locale, translated entity
 * and field type.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.UserPasswordPolicyProfileTranslation;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class UserPasswordPolicyProfileTranslationDaoImpl extends HibernateEditableDao<UserPasswordPolicyProfileTranslation, Long> implements UserPasswordPolicyProfileTranslationDao {

    @Override
    public List<UserPasswordPolicyProfileTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserPasswordPolicyProfileTranslation.class);
        // The locale column is matched against the language tag string, so a null locale throws
        // NullPointerException here before any query runs.
        detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
        // Calling with no join names leaves the default fetch strategy; each given name switches
        // that association to a join fetch.
        for (String join : joins) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(UserPasswordPolicyProfileTranslation userProfileTranslation){
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserPasswordPolicyProfileTranslation.class);
        // The given translation's locale value is compared as-is, with no language tag conversion.
        detachedCriteria.add(Restrictions.eq("locale", userProfileTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", userProfileTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", userProfileTranslation.getTranslatedFieldType()));
        // Any count above zero, including duplicates of the same triple, counts as existing.
        return countByCriteria(detachedCriteria) > 0;
    }
}
