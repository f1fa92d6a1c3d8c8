/*
 * Runs the user calendar translation queries through Hibernate. findByLocale and translationExists
 * build detached criteria and pass them to the inherited findByCriteria and countByCriteria.
 * getUserCalendarTranslation builds HQL and runs it through the injected QueryExecutor. Lombok
 * generates the constructor that Spring autowires with that executor.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.calendar.user.UserCalendarEntity;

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
public class UserCalendarTranslationDaoImpl extends HibernateEditableDao<UserCalendarTranslation, Long>
        implements UserCalendarTranslationDao {

    private final QueryExecutor queryExecutor;

    @Override
    public List<UserCalendarTranslation> findByLocale(Locale locale, String ... joinFields) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarTranslation.class);
        // The locale is matched as its full language tag, so Locale.forLanguageTag("de-AT") is
        // compared as "de-AT".
        detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
        // Each named association is fetched by a join in the same query; with no join fields the
        // criteria only filters by locale.
        for(String join : joinFields) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(UserCalendarTranslation userCalendarTranslation) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarTranslation.class);
        detachedCriteria.add(Restrictions.eq("locale", userCalendarTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", userCalendarTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", userCalendarTranslation.getTranslatedFieldType()));
        // A match needs the same locale, calendar and field type; the id and value of the given
        // translation play no part.
        return (countByCriteria(detachedCriteria) > 0);
    }

    @Override
    public String getUserCalendarTranslation(Long userCalendarId, TranslatedFieldType fieldType, Locale locale) {
        // Falls back to the calendar's own column when no translation exists for the locale
        String hqlQueryTranslation = "SELECT uct.value FROM UserCalendarTranslation uct WHERE uct.translatedEntity = uc AND uct.locale=:locale AND uct.translatedFieldType=:fieldType";
        // The correlated subquery yields the translated value or null, and COALESCE then falls
        // back to the calendar column, e.g. uc.name for NAME.
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " +
                getUserCalendarColumnNameForFieldType(fieldType) + ") FROM UserCalendarEntity uc WHERE uc.id=:entityId";

        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", userCalendarId);
        // Only the language part is bound here, so Locale "de-AT" is looked up as "de".
        query.setString("locale", locale.getLanguage());
        // The field type is compared by enum name, matching the string mapping of
        // translatedFieldType.
        query.setString("fieldType", fieldType.toString());

        // Reads the single row for the calendar id, and a null from both sources becomes "". With
        // no calendar for the id the list is empty and get(0) throws IndexOutOfBoundsException.
        return (String) Optional.ofNullable(query.list().get(0)).orElse("");
    }

    private String getUserCalendarColumnNameForFieldType(TranslatedFieldType fieldType) {
        // Only NAME has a backing column; any other type throws IllegalArgumentException before a
        // query is created.
        switch (fieldType) {
            case NAME:
                return "uc.name";
            default:
                throw new IllegalArgumentException("Wrong translated field type - " + fieldType.name() + " for UserCalendarEntity");
        }
    }

}
