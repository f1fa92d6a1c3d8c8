/*
 * Hibernate access to calendar translations. Criteria queries serve the list and existence
 * lookups, and an HQL query run through QueryExecutor resolves one field's text. That text falls
 * back to the calendar's own column when no translation exists.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
class UserCalendarTranslationDaoImpl extends HibernateEditableDao<UserCalendarTranslation, Long> implements UserCalendarTranslationDao {

    private final QueryExecutor queryExecutor;

    @Override
    public List<UserCalendarTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarTranslation.class);
        // Matches the language part of the locale, such as "en" for Locale.US, as
        // getUserCalendarTranslation does.
        detachedCriteria.add(Restrictions.eq("locale", locale.getLanguage()));
        // Each given property is fetched in the same query, for example JOIN_TRANSLATED_ENTITY
        // loads the calendar with each translation.
        for (String join : joins) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(UserCalendarTranslation userCalendarTranslation) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarTranslation.class);
        // The stored locale string is compared exactly as given on the object, unlike
        // findByLocale, which reduces a Locale to its language.
        detachedCriteria.add(Restrictions.eq("locale", userCalendarTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", userCalendarTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", userCalendarTranslation.getTranslatedFieldType()));

        // A row that matches all three of locale, calendar and field type counts as an existing
        // translation.
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public String getUserCalendarTranslation(Long userCalendarId, TranslatedFieldType fieldType, Locale desiredLocale) {
        String hqlQueryTranslation =
                "SELECT uct.value FROM UserCalendarTranslation uct WHERE uct.translatedEntity = uc AND uct.locale=:locale AND uct.translatedFieldType=:fieldType";
        // Falls back to the calendar's own column when no translation exists for the locale
        String hqlQuery =
                "SELECT COALESCE((" + hqlQueryTranslation + "), " + getUserCalendarColumnNameForFieldType(fieldType) + ") FROM UserCalendarEntity uc WHERE uc.id=:entityId";
        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", userCalendarId);
        query.setString("locale", desiredLocale.getLanguage());
        query.setString("fieldType", fieldType.toString());

        // When COALESCE yields null, because neither a translation nor a column value exists, an
        // empty string is returned.
        return Optional.ofNullable((String) query.list().get(0)).orElse("");
    }

    /**
     * Called while the query string is built, so an unsupported field type throws before any query
     * is created.
     */
    private String getUserCalendarColumnNameForFieldType(TranslatedFieldType fieldType) {
        return switch (fieldType) {
            // NAME is the only field type mapped to a column; every other type takes the default
            // branch and throws IllegalArgumentException.
            case NAME -> "uc.name";
            default ->
                    throw new IllegalArgumentException("Wrong translated field type - " + fieldType.name() + " for UserCalendarEntity");
        };
    }
}
