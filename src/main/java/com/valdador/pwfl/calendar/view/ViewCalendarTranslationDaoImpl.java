/*
 * Reads view calendar translations with Hibernate criteria and one HQL query. findByLocale and
 * translationExists build DetachedCriteria for the inherited find and count helpers.
 * getViewCalendarTranslation runs HQL through QueryExecutor. That query returns a calendar's
 * translated field value, or the calendar's own column value when no translation row exists.
 * getViewCalendarColumnNameForFieldType supplies the fallback column and rejects field types that
 * have none.
 */
package com.valdador.pwfl.calendar.view;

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
class ViewCalendarTranslationDaoImpl extends HibernateEditableDao<ViewCalendarTranslation, Long> implements ViewCalendarTranslationDao {

    private final QueryExecutor queryExecutor;

    @Override
    public List<ViewCalendarTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ViewCalendarTranslation.class);
        // Matches on the language code only (for example "pl" for "pl-PL"), as
        // getViewCalendarTranslation does.
        detachedCriteria.add(Restrictions.eq("locale", locale.getLanguage()));
        // Each join name switches that association path to an eager JOIN fetch. With no names, the
        // criteria keeps its default fetching.
        for (String join : joins) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(ViewCalendarTranslation viewCalendarTranslation) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ViewCalendarTranslation.class);
        // A translation counts as present when any row has the same locale, translated entity and
        // field type. So a count of one or more means a duplicate.
        detachedCriteria.add(Restrictions.eq("locale", viewCalendarTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", viewCalendarTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", viewCalendarTranslation.getTranslatedFieldType()));
        return countByCriteria(detachedCriteria) > 0L;
    }

    @Override
    public String getViewCalendarTranslation(Long viewCalendarId, TranslatedFieldType fieldType, Locale locale) {
        String hqlQueryTranslation = "SELECT vct.value FROM ViewCalendarTranslation vct WHERE vct.translatedEntity = vc "
                + "AND vct.locale=:locale "
                + "AND vct.translatedFieldType=:fieldType";
        // The subquery is correlated to vc, and COALESCE falls back to the entity column when no
        // translation matches. For example, NAME with locale pl-PL looks up locale "pl" and field
        // type "NAME", and returns vc.name if no such row exists. The column name is resolved
        // here, so an unsupported field type throws before any query is created.
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), "+ getViewCalendarColumnNameForFieldType(fieldType) +") "
                + "FROM ViewCalendarEntity vc "
                + "WHERE vc.id=:entityId";

        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", viewCalendarId);
        query.setString("locale", locale.getLanguage());
        // The field type is bound as its toString text, so it must match the stored
        // translatedFieldType string.
        query.setString("fieldType", fieldType.toString());

        // If no calendar has the id, the list is empty and get(0) throws. A null result, meaning
        // no translation and a null column, becomes an empty string.
        return (String) Optional.ofNullable(query.list().get(0)).orElse("");
    }

    /**
     * Only NAME maps to a column on ViewCalendarEntity. Every other field type raises
     * IllegalArgumentException.
     */
    private String getViewCalendarColumnNameForFieldType(TranslatedFieldType fieldType) {
        switch (fieldType) {
            case NAME:
                return "vc.name";
            default:
                throw new IllegalArgumentException("Wrong translated field type - " + fieldType.name() + " for ViewCalendarEntity");
        }
    }
}
