/*
 * Hibernate-backed implementation of the translation DAO. Two lookups build DetachedCriteria and
 * run them through the inherited findByCriteria and countByCriteria helpers. The single-value
 * lookup writes HQL instead and runs it through the injected QueryExecutor, picking a calendar's
 * translation for a field and locale and falling back to the calendar's own column, which a
 * private switch supplies.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.val;

import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ViewCalendarTranslationDaoImpl extends HibernateEditableDao<ViewCalendarTranslation, Long> implements ViewCalendarTranslationDao {

    /**
     * Supplied through the Lombok-generated constructor and used only by the HQL lookup.
     */
    private final QueryExecutor queryExecutor;

    @Override
    public List<ViewCalendarTranslation> findByLocale(Locale locale, String... joins) {
        val detachedCriteria = DetachedCriteria.forClass(ViewCalendarTranslation.class);
        // Matches the full language tag, e.g. Locale.UK gives "en-GB".
        detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));

        for (val join : joins) {
            // Each name is an association path loaded in the same SQL join, e.g.
            // JOIN_TRANSLATED_ENTITY.
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }

        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(ViewCalendarTranslation viewCalendarTranslation) {
        val detachedCriteria = DetachedCriteria.forClass(ViewCalendarTranslation.class);
        detachedCriteria.add(Restrictions.eq("locale", viewCalendarTranslation.getLocale()));
        // A match needs locale, calendar and field type to agree; value is not compared, so a row
        // with different text still counts as existing.
        detachedCriteria.add(Restrictions.eq("translatedEntity", viewCalendarTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", viewCalendarTranslation.getTranslatedFieldType()));

        return countByCriteria(detachedCriteria) > 0;
    }


    @Override
    public String getViewCalendarTranslation(Long viewCalendarId, TranslatedFieldType fieldType, Locale locale) {
        // Correlated subquery: vc is the outer query's calendar, so this yields that calendar's
        // translation for the locale and field, or null when none exists.
        String hqlQueryTranslation = "SELECT vct.value FROM ViewCalendarTranslation vct WHERE vct.translatedEntity = vc AND vct.locale=:locale" +
                " AND vct.translatedFieldType=:fieldType";

        // falls back to the entity's own column when no translation exists
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " + getViewCalendarColumnNameForFieldType(fieldType) + ")" +
                " FROM ViewCalendarEntity vc WHERE vc.id=:entityId";

        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", viewCalendarId);
        // Binds only the language, e.g. "en" for Locale.UK, whereas findByLocale matches the full
        // tag.
        query.setString("locale", locale.getLanguage());
        query.setString("fieldType", fieldType.toString());
        // The outer query filters on the id, so the first row is the calendar's; a null there
        // becomes the empty string, while an unknown id leaves the list empty and get(0) throws.
        return (String) Optional.ofNullable(query.list().get(0)).orElse("");
    }

    private String getViewCalendarColumnNameForFieldType(TranslatedFieldType fieldType) {
        // Only NAME maps to a column; any other field type throws IllegalArgumentException while
        // the HQL string is still being built, before any query is created.
        switch (fieldType){
            case NAME:
                return "vc.name";
        default:
            throw new IllegalArgumentException("Wrong translated field type - " + fieldType.name() + " for ViewCalendarEntity");
        }
    }
}
