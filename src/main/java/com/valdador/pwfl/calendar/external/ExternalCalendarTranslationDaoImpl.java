/*
 * Reads ExternalCalendarTranslation rows through Hibernate. Criteria queries list the translations
 * for a locale's language, or count the rows that match a given translation on locale, entity and
 * field type, using the inherited findByCriteria and countByCriteria. An HQL query built by the
 * injected QueryExecutor returns one calendar's translated value for a field, and falls back to
 * the calendar's own column when no translation row exists.
 */
package com.valdador.pwfl.calendar.external;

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
@RequiredArgsConstructor(onConstructor_ = @Autowired)
class ExternalCalendarTranslationDaoImpl extends HibernateEditableDao<ExternalCalendarTranslation, Long> implements ExternalCalendarTranslationDao {

    private final QueryExecutor queryExecutor;

    @Override
    public List<ExternalCalendarTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ExternalCalendarTranslation.class);
        // Matches the stored locale against the language part, e.g. "pl" for pl-PL, as
        // getExternalCalendarTranslation does.
        detachedCriteria.add(Restrictions.eq("locale", locale.getLanguage()));
        // Each given association path is fetched in the same SQL join. With no joins passed,
        // associations keep their mapped fetch mode.
        for (String join : joins) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(ExternalCalendarTranslation externalCalendarTranslation) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ExternalCalendarTranslation.class);
        // The locale is compared exactly as it is stored on the given object, with no conversion
        // to the language part.
        detachedCriteria.add(Restrictions.eq("locale", externalCalendarTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", externalCalendarTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", externalCalendarTranslation.getTranslatedFieldType()));

        // Ids are not compared, so an already saved object with these values finds itself and
        // returns true.
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public String getExternalCalendarTranslation(Long externalCalendarId, TranslatedFieldType fieldType, Locale locale) {
        // Correlated subquery that refers to the outer alias ec, so it looks only at translations
        // of the calendar selected by entityId.
        String hqlQueryTranslation = "SELECT ect.value FROM ExternalCalendarTranslation ect " +
                "WHERE ect.translatedEntity = ec AND ect.locale=:locale AND ect.translatedFieldType=:fieldType";

        // COALESCE returns the translation when one exists, otherwise the column picked by
        // getExternalCalendarColumnNameForFieldType. For example, NAME with no "pl" row returns
        // ec.name. An unsupported field type throws here, before any query is made.
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " + getExternalCalendarColumnNameForFieldType(fieldType) + ") " +
                "FROM ExternalCalendarEntity ec WHERE ec.id=:entityId";

        Query query = queryExecutor.createQuery(hqlQuery);

        query.setParameter("entityId", externalCalendarId);
        // Binds only the language part of the locale, e.g. "pl" for pl-PL, as findByLocale does.
        query.setString("locale", locale.getLanguage());
        // The field type is bound as its toString text, so stored translatedFieldType values must
        // match that text.
        query.setString("fieldType", fieldType.toString());

        // The calendar id must exist: an empty result list makes get(0) throw
        // IndexOutOfBoundsException. A null value, with neither a translation nor a column value,
        // becomes "".
        return (String) Optional.ofNullable(query.list().get(0)).orElse("");
    }

    /**
     * Maps a field type to its HQL path on alias ec. Only NAME is mapped, and every other type
     * throws IllegalArgumentException.
     */
    private String getExternalCalendarColumnNameForFieldType(TranslatedFieldType fieldType) {
        switch (fieldType) {
            case NAME:
                return "ec.name";
            default:
                throw new IllegalArgumentException("Wrong translated field type - " + fieldType.name() + " for ExternalCalendarEntity");
        }
    }
}
