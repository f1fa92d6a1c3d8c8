/*
 * Reads and checks translated text for process calendars. findByLocale and translationExists build
 * Hibernate criteria on the translation entity. getProcessCalendarTranslation runs a single HQL
 * query through the QueryExecutor field: it returns the stored translation for the locale's
 * language and field type, or the calendar's own column when no translation exists.
 */
package com.valdador.pwfl.calendar.process;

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
class ProcessCalendarTranslationDaoImpl extends HibernateEditableDao<ProcessCalendarTranslation, Long> implements
        ProcessCalendarTranslationDao {

    private final QueryExecutor queryExecutor;

    @Override
    public List<ProcessCalendarTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ProcessCalendarTranslation.class);
        // Matches on the language code only (for example "pl" for "pl-PL"), as
        // getProcessCalendarTranslation does.
        detachedCriteria.add(Restrictions.eq("locale", locale.getLanguage()));
        // Each named association is fetched by join in the same query rather than loaded lazily;
        // an empty joins array leaves fetch modes as mapped.
        for (String join : joins) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(ProcessCalendarTranslation processCalendarTranslation) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ProcessCalendarTranslation.class);
        // Compares the locale exactly as held on the given translation, with no reduction to a
        // language code as in findByLocale.
        detachedCriteria.add(Restrictions.eq("locale", processCalendarTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", processCalendarTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", processCalendarTranslation.getTranslatedFieldType()));
        // All three fields must match; one or more matching rows counts as existing.
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public String getProcessCalendarTranslation(Long processCalendarId, TranslatedFieldType fieldType, Locale locale) {
        // The subquery is correlated to the outer alias pc. As a scalar operand of COALESCE it
        // must yield at most one row per entity, language and field type.
        String hqlQueryTranslation = "SELECT pct.value FROM ProcessCalendarTranslation pct WHERE pct.translatedEntity = pc AND pct.locale=:locale AND pct.translatedFieldType=:fieldType";
        // The fallback column text comes only from the switch below, so only fixed strings enter
        // the query. For example, NAME with no stored translation for "pl" yields pc.name.
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " + getProcessCalendarColumnNameForFieldType(fieldType)
                + ") FROM ProcessCalendarEntity pc WHERE pc.id=:entityId";
        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", processCalendarId);
        query.setString("locale", locale.getLanguage());
        // The field type is matched by its toString text, so the stored value must use the same
        // spelling.
        query.setString("fieldType", fieldType.toString());
        // An unknown calendar id gives an empty list, and get(0) then throws
        // IndexOutOfBoundsException. A null result (no translation and a null name) is returned as
        // "".
        return (String) Optional.ofNullable(query.list().get(0)).orElse("");
    }

    private String getProcessCalendarColumnNameForFieldType(TranslatedFieldType fieldType) {
        // Only NAME maps to a column. Any other type throws while the query string is still being
        // built, before any query is created.
        switch (fieldType) {
            case NAME:
                return "pc.name";
            default:
                throw new IllegalArgumentException("Wrong translated field type - " + fieldType.name() + " for ProcessCalendarEntity");
        }
    }
}
