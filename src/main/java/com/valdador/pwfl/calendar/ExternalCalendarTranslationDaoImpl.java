/*
 * Hibernate-backed queries over calendar translations. The locale and existence lookups are built
 * with detached criteria. The value lookup runs an HQL query through the injected query executor
 * and falls back from the stored translation to the calendar's own column for that field.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.val;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Repository
public class ExternalCalendarTranslationDaoImpl extends HibernateEditableDao<ExternalCalendarTranslation, Long>
        implements ExternalCalendarTranslationDao {

    private final QueryExecutor queryExecutor;

    @Override
    public List<ExternalCalendarTranslation> findByLocale(Locale locale, String... joins) {
        val detachedCriteria = DetachedCriteria.forClass(ExternalCalendarTranslation.class);
        // Locales are stored as strings, so the Locale is converted to its full language tag, e.g.
        // Locale.GERMANY gives "de-DE".
        detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
        // Each named association is fetched in the same query instead of lazily; passing no names
        // adds no joins.
        for (var join : joins) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(ExternalCalendarTranslation externalCalendarTranslation) {
        val detachedCriteria = DetachedCriteria.forClass(ExternalCalendarTranslation.class);
        detachedCriteria.add(Restrictions.eq("locale", externalCalendarTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", externalCalendarTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", externalCalendarTranslation.getTranslatedFieldType()));
        // Locale, calendar and field type must all match; any count above zero gives true, so
        // duplicates also give true.
        return countByCriteria(detachedCriteria) > 0L;
    }

    @Override
    public String getExternalCalendarTranslation(Long externalCalendarId, TranslatedFieldType fieldType,
                                                 Locale locale) {
        // Correlated subquery that picks the translation of the outer calendar ec for the bound
        // locale and field type.
        val hqlQueryTranslation = "SELECT ect.value FROM ExternalCalendarTranslation ect " +
                "WHERE ect.translatedEntity = ec AND ect.locale=:locale AND ect.translatedFieldType=:fieldType";
        // COALESCE returns the translation if one exists, else the calendar's own column for the
        // field, e.g. for NAME it falls back to ec.name.
        val hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " +
                getExternalCalendarColumnNameForFieldType(fieldType) + ") FROM ExternalCalendarEntity ec " +
                "WHERE ec.id=:entityId";
        val query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", externalCalendarId);
        // Only the language code is bound here, e.g. "de" for Locale.GERMANY, so a row matches
        // only if its locale string is that bare code.
        query.setString("locale", locale.getLanguage());
        query.setString("fieldType", fieldType.toString());
        // A null result, meaning no translation and a null column, becomes "". An unknown id gives
        // an empty list, so get(0) throws IndexOutOfBoundsException.
        return Optional.ofNullable((String) query.list().get(0)).orElse("");
    }

    /**
     * Maps a field type to the HQL path of the calendar's untranslated value. Only NAME is
     * supported; any other type throws IllegalArgumentException while the query string is built,
     * before any query runs.
     */
    private String getExternalCalendarColumnNameForFieldType(TranslatedFieldType fieldType) {
        switch (fieldType) {
            case NAME:
                return "ec.name";
            default:
                throw new IllegalArgumentException("Wrong translated field type - " + fieldType.name() +
                        " for ExternalCalendarEntity");
        }
    }
}
