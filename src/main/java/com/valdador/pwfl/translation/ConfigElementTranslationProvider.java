/*
 * Contract for supplying config element translations: the defaults, and the modified ones for a
 * given locale.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.ConfigElementTranslationDto;

import java.util.List;
import java.util.Locale;

public interface ConfigElementTranslationProvider {

  List<ConfigElementTranslationDto> getDefaultTranslations();

  List<ConfigElementTranslationDto> getModifiedTranslations(Locale locale);

}
