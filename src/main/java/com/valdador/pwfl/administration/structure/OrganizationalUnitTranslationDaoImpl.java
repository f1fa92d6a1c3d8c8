/*
 * Hibernate DAO for organizational-unit translations. One query lists translations whose locale
 * column equals the locale's language tag, join-fetching any named associations. The other reports
 * whether a translation with the same locale, translated entity and field type is already stored.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.OrganizationalUnitTranslation;
import com.valdador.pwfl.translation.configElements.dao.OrganizationalUnitTranslationDao;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class OrganizationalUnitTranslationDaoImpl extends HibernateEditableDao<OrganizationalUnitTranslation, Long>
        implements OrganizationalUnitTranslationDao {

    @Override
    public List<OrganizationalUnitTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(OrganizationalUnitTranslation.class);
        // Locales are compared in language-tag form, so new Locale("pt", "BR") matches the stored
        // value "pt-BR".
        detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));

        for (String join : joins) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }

        return this.findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(OrganizationalUnitTranslation ouTranslation) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(OrganizationalUnitTranslation.class);
        // The translation's own locale value is used as is, with no tag conversion.
        detachedCriteria.add(Restrictions.eq("locale", ouTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", ouTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", ouTranslation.getTranslatedFieldType()));

        // Any match, as counted by the inherited helper, means such a translation already exists.
        return countByCriteria(detachedCriteria) > 0;
    }

}
