/*
 * Supplies system translations per locale: built-in defaults from registered translators,
 * optionally for one source and scope, and stored modifications.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.SystemTranslationDto;

import java.util.List;
import java.util.Locale;

public interface SystemTranslationProvider {

    List<SystemTranslationDto> getDefaultTranslations(Locale locale);

    List<SystemTranslationDto> getDefaultTranslations(String source, Locale locale, TranslatorScope scope);

    List<SystemTranslationDto> getModifiedTranslations(Locale locale);
}
