/*
 * Hibernate implementation of the translation DAO. The list and existence queries use Criteria.
 * The single-value lookup builds HQL in which a correlated subquery picks the translation and
 * COALESCE falls back to the group's own field when none matches.
 */
package com.valdador.pwfl.calendar.resource.group;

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
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor(onConstructor = @__(@Autowired))
class CalendarResourceGroupTranslationDaoImpl
        extends HibernateEditableDao<CalendarResourceGroupTranslation, Long>
        implements CalendarResourceGroupTranslationDao {

    /**
     * Creates the HQL query for the single-value lookup.
     */
    private final QueryExecutor queryExecutor;

    @Override
    public List<CalendarResourceGroupTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarResourceGroupTranslation.class);
        // Matches the bare language code, as the single-value lookup below does.
        detachedCriteria.add(Restrictions.eq("locale", locale.getLanguage()));
        for (String join : joins) {
            // Each path given is loaded in the same query through a join fetch.
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }

        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(CalendarResourceGroupTranslation calendarResourceGroupTranslation) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarResourceGroupTranslation.class);
        // Unlike the other two methods, this compares the stored locale string exactly as given.
        detachedCriteria.add(Restrictions.eq("locale", calendarResourceGroupTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", calendarResourceGroupTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", calendarResourceGroupTranslation.getTranslatedFieldType()));

        // A duplicate means one with the same locale, group and field type.
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public String getCalendarResourceGroupTranslation(Long calendarResourceGroupId, TranslatedFieldType fieldType, Locale locale) {
        // The alias calendarResourceGroup refers to the outer query, so the subquery is evaluated
        // for that one group.
        String hqlQueryTranslation = "SELECT translation.value " +
                "FROM CalendarResourceGroupTranslation translation " +
                "WHERE translation.translatedEntity = calendarResourceGroup " +
                "AND translation.locale=:locale " +
                "AND translation.translatedFieldType=:fieldType";
        // Falls back to the untranslated entity field when no translation exists
        String hqlQuery =
                "SELECT COALESCE((" + hqlQueryTranslation + "), " + getCalendarResourceGroupColumnNameForFieldType(fieldType) + ") " +
                "FROM CalendarResourceGroupEntity calendarResourceGroup " +
                "WHERE calendarResourceGroup.id=:entityId";

        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", calendarResourceGroupId);
        query.setString("locale", locale.getLanguage());
        // The field type is bound as its name, matching the enum's string mapping.
        query.setString("fieldType", fieldType.toString());
        // If no group has the id, the list is empty and get(0) throws IndexOutOfBoundsException. A
        // null result becomes an empty string.
        return (String) Optional.ofNullable(query.list().get(0)).orElse("");
    }

    /**
     * Only NAME and DESCRIPTION have a fallback column. Any other type throws
     * IllegalArgumentException before the query is built.
     */
    private String getCalendarResourceGroupColumnNameForFieldType(TranslatedFieldType fieldType) {
        switch (fieldType) {
            case NAME:
                return "calendarResourceGroup.name";
            case DESCRIPTION:
                return "calendarResourceGroup.description";
            default:
                throw new IllegalArgumentException("Wrong translated field type - " + fieldType.name() + " for CalendarResourceGroupEntity");
        }
    }

}
