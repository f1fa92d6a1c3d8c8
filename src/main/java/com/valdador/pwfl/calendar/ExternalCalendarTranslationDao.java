/*
 * Data access for external calendar translations: a locale lookup with optional fetch joins, an
 * existence check and a lookup of one translated value with fallback.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

public interface ExternalCalendarTranslationDao extends EditableDao<ExternalCalendarTranslation, Long> {

    List<ExternalCalendarTranslation> findByLocale(Locale locale, String... joins);

    boolean translationExists(ExternalCalendarTranslation externalCalendarTranslation);

    String getExternalCalendarTranslation(Long externalCalendarId, TranslatedFieldType translatedFieldType, Locale locale);

}
