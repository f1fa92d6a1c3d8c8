/*
 * Provides transactional operations on calendar resource translations, handing storage to the DAO
 * and reads to a translations cache. Single-row updates and deletes first load the row by id and
 * fail with a ServiceException if it is absent. Adding links the row to its calendar resource if
 * needed. It then rejects rows missing an entity or field type, and rows repeating an existing
 * locale, resource and field type combination. Reads pass the cache a supplier that runs the DAO's
 * COALESCE lookup.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.calendar.resource.exception.CalendarResourceNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor(onConstructor = @__(@Autowired))
class CalendarResourceTranslationServiceImpl extends EditableServiceImpl<CalendarResourceTranslation, Long, CalendarResourceTranslationDao>
        implements CalendarResourceTranslationService {

    MessageHelperBean messageHelper;
    ConfigElementTranslationsCache configElementTranslationsCache;
    CalendarResourceEntityDao calendarResourceEntityDao;

    /**
     * Assigns the inherited dao field that every method here calls; Spring invokes it after
     * construction.
     */
    @Autowired
    public void setDao(CalendarResourceTranslationDao calendarResourceTranslationDao) {
        this.dao = calendarResourceTranslationDao;
    }

    @Override
    public List<CalendarResourceTranslation> getCalendarResourceTranslationsForLocale(Locale locale, String... joins) {
        return dao.findByLocale(locale, joins);
    }

    @Override
    public void updateCalendarResourceTranslation(Long id, String newValue) {
        CalendarResourceTranslation calendarResourceTranslation = getCalendarResourceTranslationEntity(id);
        // The row is loaded and changed within the same transaction, then passed to update.
        calendarResourceTranslation.setValue(newValue);
        dao.update(calendarResourceTranslation);
    }

    @Override
    public void deleteCalendarResourceTranslation(Long id) {
        CalendarResourceTranslation calendarResourceTranslation = getCalendarResourceTranslationEntity(id);
        dao.delete(calendarResourceTranslation);
    }

    @Override
    public Long addCalendarResourceTranslation(Long calendarResourceId, CalendarResourceTranslation calendarResourceTranslation) {
        // A translation that already carries an entity keeps it and calendarResourceId is ignored;
        // otherwise an unknown id throws CalendarResourceNotFoundException before validation.
        if (calendarResourceTranslation.getTranslatedEntity() == null) {
            calendarResourceTranslation.setTranslatedEntity(getCalendarResourceEntity(calendarResourceId));
        }
        // Validation must follow linking, because it requires the entity to be set.
        validateCalendarResourceTranslation(calendarResourceTranslation);
        return dao.save(calendarResourceTranslation);
    }

    private void validateCalendarResourceTranslation(CalendarResourceTranslation calendarResourceTranslation) {
        // Locale and value are not checked here; only the entity and field type are required.
        if (calendarResourceTranslation.getTranslatedEntity() != null
                && calendarResourceTranslation.getTranslatedFieldType() != null) {
            // Adding a second NAME row for the same resource and locale fails here, with the
            // resource id in the message.
            if (dao.translationExists(calendarResourceTranslation)) {
                throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_zasobu_kalendarza_juz_istnieje",
                        calendarResourceTranslation.getTranslatedEntity().getId()));
            }
        } else {
            throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
    }

    @Override
    public void deleteCalendarResourceTranslationsForLocale(Locale locale) {
        // Loads every row matching the locale's language code and deletes them one by one within
        // this transaction.
        dao.findByLocale(locale).forEach(dao::delete);
    }

    @Override
    public String getCalendarResourceTranslation(Long entityId, TranslatedFieldType fieldType) {
        // Uses the locale that Spring's LocaleContextHolder holds for the current thread.
        return getCalendarResourceTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    @Override
    public String getCalendarResourceTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // Passes the locale, element type, resource id and field type to the cache, with a
        // supplier whose database lookup returns the resource's own column when no translation
        // matches.
        return configElementTranslationsCache.getTranslation(locale, TranslatedConfigElementType.CALENDAR_RESOURCE, entityId,
                fieldType, () -> dao.getCalendarResourceTranslation(entityId, fieldType, locale));
    }

    private CalendarResourceTranslation getCalendarResourceTranslationEntity(Long id) {
        // A null from dao.get for an unknown id becomes a ServiceException carrying that id.
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Tlumaczenie_zasobu_kalendarza_nie_istnieje", id)));
    }

    private CalendarResourceEntity getCalendarResourceEntity(Long id) {
        // Called only when a new translation arrives without its resource set.
        return Optional.ofNullable(calendarResourceEntityDao.get(id))
                .orElseThrow(() -> new CalendarResourceNotFoundException(id));
    }
}
