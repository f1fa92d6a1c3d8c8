/*
 * Implements the process calendar translation queries on top of HibernateEditableDao's criteria
 * helpers and an injected QueryExecutor for raw HQL. findByLocale and translationExists build
 * detached criteria. getProcessCalendarTranslation runs a single HQL query that prefers a stored
 * translation and otherwise returns the calendar's own column.
 */
package com.valdador.pwfl.calendar;

import static org.hibernate.criterion.Restrictions.eq;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor(onConstructor_ = @Autowired)
public class ProcessCalendarTranslationDaoImpl extends HibernateEditableDao<ProcessCalendarTranslation, Long> implements ProcessCalendarTranslationDao {

    private final QueryExecutor queryExecutor;

    @Override
    public List<ProcessCalendarTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ProcessCalendarTranslation.class);
        // Compares against the full language tag, so a row stored as "pt" does not match Locale
        // "pt-BR".
        detachedCriteria.add(eq("locale", locale.toLanguageTag()));
        // Each join path switches to JOIN fetching, so that association loads in the same query.
        // An empty varargs array adds no joins.
        for (String join : joins) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(ProcessCalendarTranslation processCalendarTranslation) {
        // True when any row shares all three values. The stored locale string is compared exactly
        // as given, with no tag conversion.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ProcessCalendarTranslation.class);
        detachedCriteria.add(eq("locale", processCalendarTranslation.getLocale()));
        detachedCriteria.add(eq("translatedEntity", processCalendarTranslation.getTranslatedEntity()));
        detachedCriteria.add(eq("translatedFieldType", processCalendarTranslation.getTranslatedFieldType()));
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public String getProcessCalendarTranslation(Long processCalendarId, TranslatedFieldType fieldType, Locale locale) {
        // Correlated subquery that refers to the alias pc of the outer query below, so it cannot
        // run on its own.
        String hqlQueryTranslation = "SELECT pct.value FROM ProcessCalendarTranslation pct WHERE pct.translatedEntity = pc " +
                                "AND pct.locale=:locale " +
                                "AND pct.translatedFieldType=:fieldType";
        // COALESCE returns the subquery's value when it is non-null and otherwise the calendar
        // column. For example, NAME gives pc.name. Any other field type throws
        // IllegalArgumentException here, before the query is built.
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " + getProcessCalendarColumnNameForFieldType(fieldType) + ") " +
                          "FROM ProcessCalendarEntity pc " +
                          "WHERE pc.id=:entityId";
        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", processCalendarId);
        // Binds only the language part, so Locale "de-AT" looks for rows stored as "de".
        query.setString("locale", locale.getLanguage());
        // Bound as the enum's toString(), which has to equal the name stored by the string-mapped
        // column.
        query.setString("fieldType", fieldType.toString());
        // An unknown calendar id yields an empty list, and get(0) then throws
        // IndexOutOfBoundsException. A null result, meaning no translation and a null column,
        // becomes "".
        return (String) Optional.ofNullable(query.list().get(0)).orElse("");
    }

    /**
     * Maps a field type to the HQL path of its untranslated value. NAME is the only case handled.
     */
    private String getProcessCalendarColumnNameForFieldType(TranslatedFieldType fieldType) {
        switch (fieldType) {
            case NAME: return "pc.name";
            default: throw new IllegalArgumentException("Wrong translated field type - " + fieldType.name() + " for ProcessCalendarEntity");
        }
    }
}
