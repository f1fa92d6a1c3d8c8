/*
 * Runs Hibernate criteria queries for UserSearchViewTranslation, each built as a DetachedCriteria
 * and passed to the inherited findByCriteria or countByCriteria helper.
 */
package com.valdador.pwfl.view;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.UserSearchViewTranslation;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class UserSearchViewTranslationDaoImpl extends HibernateEditableDao<UserSearchViewTranslation, Long>
        implements UserSearchViewTranslationDao {
    @Override
    public List<UserSearchViewTranslation> findByLocale(Locale locale, String... fetches) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserSearchViewTranslation.class);
        // The locale is compared as its language tag, so Locale.forLanguageTag("pl-PL") matches
        // the stored text "pl-PL"; a null locale throws NullPointerException here.
        detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
        for (String fetch : fetches) {
            // Each named association is loaded in the same query through a join; with no names
            // given, the mapping's own fetch strategy stays in place.
            detachedCriteria.setFetchMode(fetch, FetchMode.JOIN);
        }
        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(UserSearchViewTranslation translation) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserSearchViewTranslation.class);
        // Unlike findByLocale, the locale here is compared as getLocale returns it, without any
        // toLanguageTag conversion.
        detachedCriteria.add(Restrictions.eq("locale", translation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", translation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", translation.getTranslatedFieldType()));
        // A translation counts as existing only when locale, translated entity and field type all
        // match; the count avoids loading the rows.
        return countByCriteria(detachedCriteria) > 0;
    }
}
