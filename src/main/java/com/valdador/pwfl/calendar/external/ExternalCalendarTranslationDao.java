package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

interface ExternalCalendarTranslationDao extends EditableDao<ExternalCalendarTranslation, Long> {

    /**
     * Takes any number of joins, including none, to fetch with the rows for the given locale.
     */
    List<ExternalCalendarTranslation> findByLocale(Locale locale, String... joins);

    boolean translationExists(ExternalCalendarTranslation translation);

    /**
     * Returns the translated text directly, not the entity, for one field of one calendar in one
     * locale.
     */
    String getExternalCalendarTranslation(Long calendarId, TranslatedFieldType translatedFieldType, Locale locale);
}
