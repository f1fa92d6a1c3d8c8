/*
 * Implements translation lookups on Hibernate, with criteria queries for listing and duplicate
 * checks and one HQL query that resolves a field's text. That query nests a translation subquery
 * inside a COALESCE over the calendar resource row. A single round trip therefore returns either
 * the translated value or the resource's own column.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor(onConstructor = @__(@Autowired))
class CalendarResourceTranslationDaoImpl extends HibernateEditableDao<CalendarResourceTranslation, Long>
        implements CalendarResourceTranslationDao {

    QueryExecutor queryExecutor;

    @Override
    public List<CalendarResourceTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarResourceTranslation.class);
        // Filters by the language code, as the lookup query below does.
        detachedCriteria.add(Restrictions.eq("locale", locale.getLanguage()));

        // Each join path is fetched in the same SQL query; for example, passing
        // JOIN_TRANSLATED_ENTITY loads each row's resource along with it.
        for (String join : joins) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }
        return this.findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(CalendarResourceTranslation calendarResourceTranslation) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarResourceTranslation.class);
        // Unlike findByLocale, the stored locale string is compared as it is, so the duplicate
        // check uses whatever form the new row carries.
        detachedCriteria.add(Restrictions.eq("locale", calendarResourceTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", calendarResourceTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", calendarResourceTranslation.getTranslatedFieldType()));
        // A duplicate is any row with the same locale, resource and field type, and one match is
        // enough.
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public String getCalendarResourceTranslation(Long calendarResourceId, TranslatedFieldType fieldType, Locale locale) {
        // Falls back to the entity's own column when no translation exists
        String hqlQueryTranslation = "SELECT crt.value FROM CalendarResourceTranslation crt " +
                "WHERE crt.translatedEntity = cr " +
                "AND crt.locale=:locale AND crt.translatedFieldType=:fieldType";
        // The column chosen for fieldType is spliced into the HQL text, not bound, so only the
        // fixed names from the switch below can appear; DESCRIPTION, for example, yields
        // COALESCE((subquery), cr.description).
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " + getCalendarResourceColumnNameForFieldType(fieldType) + ") " +
                "FROM CalendarResourceEntity cr " +
                "WHERE cr.id=:entityId";

        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", calendarResourceId);
        query.setString("locale", locale.getLanguage());
        query.setString("fieldType", fieldType.toString());

        // A null result, from no translation and a null entity column, becomes an empty string; if
        // no resource has entityId, the list is empty and get(0) throws.
        return (String) Optional.ofNullable(query.list().get(0)).orElse("");
    }

    private String getCalendarResourceColumnNameForFieldType(TranslatedFieldType fieldType) {
        switch (fieldType) {
            case NAME:
                return "cr.name";
            case DESCRIPTION:
                return "cr.description";
        }
        // Reached for any field type other than NAME and DESCRIPTION, since this entity has no
        // column for them.
        throw new IllegalArgumentException("Wrong translated field type - " + fieldType.name() + " for CalendarResourceEntity");
    }
}
