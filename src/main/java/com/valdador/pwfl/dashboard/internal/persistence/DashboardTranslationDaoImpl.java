/*
 * Queries dashboard translations with Hibernate criteria, by locale, by dashboard, field and
 * locale, or for one translated value.
 */
package com.valdador.pwfl.dashboard.internal.persistence;

import com.valdador.pwfl.dashboard.internal.UserDashboardTranslation;
import com.valdador.pwfl.dashboard.persistence.DashboardTranslationDao;
import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class DashboardTranslationDaoImpl extends HibernateEditableDao<UserDashboardTranslation, Long>
        implements DashboardTranslationDao {

    @Override
    public List<UserDashboardTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria criteria = createCriteria(joins);
        // The Locale is compared as its language tag, e.g. "de-DE", so a Locale with a different
        // region or variant matches no rows.
        criteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
        return findByCriteria(criteria);
    }

    @Override
    public boolean translationExists(UserDashboardTranslation translation) {
        DetachedCriteria criteria = DetachedCriteria.forClass(UserDashboardTranslation.class);
        criteria.add(Restrictions.eq(UserDashboardTranslation.JOIN_TRANSLATED_ENTITY, translation.getTranslatedEntity()));
        criteria.add(Restrictions.eq("translatedFieldType", translation.getTranslatedFieldType()));
        // This compares the locale value taken from the translation itself, with no toLanguageTag
        // step.
        criteria.add(Restrictions.eq("locale", translation.getLocale()));
        return countByCriteria(criteria) > 0;
    }

    @Override
    public String getUserDashboardTranslation(Long dashboardId, TranslatedFieldType fieldType, Locale locale) {
        DetachedCriteria criteria = DetachedCriteria.forClass(UserDashboardTranslation.class);
        // Filters on the translated dashboard's id through the association path, so the dashboard
        // entity need not be loaded first.
        criteria.add(Restrictions.eq(UserDashboardTranslation.JOIN_TRANSLATED_ENTITY + ".id", dashboardId));
        criteria.add(Restrictions.eq("translatedFieldType", fieldType));
        criteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
        UserDashboardTranslation translation = findOne(criteria);
        // A missing translation yields null rather than an exception.
        return translation != null ? translation.getValue() : null;
    }

}
