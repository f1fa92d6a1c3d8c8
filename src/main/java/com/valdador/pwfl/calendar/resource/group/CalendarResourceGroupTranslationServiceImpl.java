/*
 * Manages stored translations of calendar resource group fields. It reads them by locale, changes
 * or removes one translation by id, bulk-deletes a locale, and adds new ones after checking that
 * the owning group and field type are set and that no matching translation is stored yet.
 * Single-value reads go through a shared translation cache keyed by locale, element type, entity
 * id and field type, with the DAO query handed to the cache as the way to load a value. All other
 * reads and writes go through the inherited dao field, which the setter fills.
 */
package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@AllArgsConstructor(onConstructor_ = @Autowired)
@Service
@Transactional
class CalendarResourceGroupTranslationServiceImpl extends EditableServiceImpl<CalendarResourceGroupTranslation, Long, CalendarResourceGroupTranslationDao>
        implements CalendarResourceGroupTranslationService {

    private final MessageHelperBean messageHelper;
    private final ConfigElementTranslationsCache configElementTranslationsCache;
    private final CalendarResourceGroupEntityDao calendarResourceGroupEntityDao;

    /**
     * Fills the inherited dao field that every DAO call here reads. It is set through this setter
     * because the Lombok constructor only takes the three final fields above.
     */
    @Autowired
    public void setDao(CalendarResourceGroupTranslationDao dao) {
        this.dao = dao;
    }

    @Override
    public List<CalendarResourceGroupTranslation> getCalendarResourceGroupTranslationsForLocale(Locale locale, String... joins) {
        return dao.findByLocale(locale, joins);
    }

    /**
     * Loads the translation first, so an unknown id fails with a ServiceException before anything
     * is written. Only the value changes; the owning group and field type stay as stored.
     */
    @Override
    public void updateCalendarResourceGroupTranslation(Long id, final String newValue) {
        final CalendarResourceGroupTranslation calendarResourceGroupTranslation = getCalendarResourceGroupTranslationEntity(id);
        calendarResourceGroupTranslation.setValue(newValue);
        dao.update(calendarResourceGroupTranslation);
    }

    @Override
    public void deleteCalendarResourceGroupTranslation(Long id) {
        final CalendarResourceGroupTranslation calendarResourceGroupTranslation = getCalendarResourceGroupTranslationEntity(id);
        dao.delete(calendarResourceGroupTranslation);
    }

    /**
     * The owning group is looked up by calendarResourceGroupId only when the translation does not
     * already carry one; a preset entity wins over the id.
     */
    @Override
    public Long addCalendarResourceGroupTranslation(final Long calendarResourceGroupId,
                                                    final CalendarResourceGroupTranslation calendarResourceGroupTranslation) {
        if (calendarResourceGroupTranslation.getTranslatedEntity() == null) {
            calendarResourceGroupTranslation.setTranslatedEntity(getCalendarResourceGroupEntity(calendarResourceGroupId));
        }
        // Validation runs after the group is attached. A translation that arrives without a group
        // and with an unknown calendarResourceGroupId therefore fails with
        // CalendarResourceGroupNotFoundException before the required-field check is reached.
        validateCalendarResourceGroupTranslation(calendarResourceGroupTranslation);
        return dao.save(calendarResourceGroupTranslation);
    }

    /**
     * A missing group or field type raises a ServiceException with the required-field message.
     * Otherwise the DAO is asked whether a matching translation is already stored, and that
     * message carries the group's id. The null check comes first so the duplicate message never
     * reads getId() from a null entity.
     */
    private void validateCalendarResourceGroupTranslation(final CalendarResourceGroupTranslation calendarResourceGroupTranslation) {
        if (calendarResourceGroupTranslation.getTranslatedEntity() == null
            || calendarResourceGroupTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
        if (dao.translationExists(calendarResourceGroupTranslation)) {
            throw new ServiceException(messageHelper
                    .getMessage("Tlumaczenie_dla_grupy_zasobow_kalendarza_juz_istnieje", calendarResourceGroupTranslation.getTranslatedEntity().getId()));
        }
    }

    @Override
    public void deleteCalendarResourceGroupTranslationsForLocale(final Locale locale) {
        // Deletes one row at a time from the list the DAO returns for the locale. A locale with no
        // translations leaves the store unchanged.
        dao.findByLocale(locale).forEach(dao::delete);
    }

    @Override
    public String getCalendarResourceGroupTranslation(Long entityId, TranslatedFieldType fieldType) {
        return getCalendarResourceGroupTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    /**
     * The lambda is not run here but handed to the cache, which can call it to read the value from
     * the DAO for this entity, field type and locale.
     */
    @Override
    public String getCalendarResourceGroupTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        return configElementTranslationsCache.getTranslation(locale, TranslatedConfigElementType.CALENDAR_RESOURCE_GROUP, entityId, fieldType,
                () -> dao.getCalendarResourceGroupTranslation(entityId, fieldType, locale));
    }

    /**
     * Both lookups below turn a null from their DAO into an exception whose message includes the
     * id. Translations raise ServiceException and groups raise
     * CalendarResourceGroupNotFoundException.
     */
    private CalendarResourceGroupTranslation getCalendarResourceGroupTranslationEntity(final Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Tlumaczenie_grupy_zasobow_kalendarza_nie_istnieje", id)));
    }

    private CalendarResourceGroupEntity getCalendarResourceGroupEntity(final Long id) {
        return Optional.ofNullable(calendarResourceGroupEntityDao.get(id))
                .orElseThrow(() -> new CalendarResourceGroupNotFoundException(messageHelper.getMessage("Nie_znaleziono_grupy_zasobow_o_podanym_id", id)));
    }

}
