/*
 * Contract for managing config element translations: listing sources and locales, saving modified
 * translations for a locale, and resetting chosen sources for a locale.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.ConfigElementModifiedTranslationDto;

import java.util.List;
import java.util.Locale;

public interface ConfigElementTranslationService {

  List<String> getTranslationSources();

  List<String> getLocales();

  void updateTranslations(List<ConfigElementModifiedTranslationDto> translations, Locale locale);

  void resetTranslations(List<String> translationSources, Locale locale);
}
