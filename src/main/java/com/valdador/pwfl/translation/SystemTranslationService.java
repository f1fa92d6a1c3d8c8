/*
 * Manages system translation overrides: cached lookup with a fallback from full locale to
 * language, listing sources and supported languages, applying a batch of edits for one locale,
 * deleting stored overrides and reloading the cache.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.SystemModifiedTranslationDto;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public interface SystemTranslationService {

    Optional<TranslationEntry> findTranslation(String source, String key, Locale locale, TranslatorScope scope);

    List<TranslationEntry> getTranslations(String source, Locale locale, TranslatorScope scope);

    List<String> getTranslationSources();

    List<String> getLocales();

    List<String> getSystemTranslatorNames(TranslatorScope scope);

    void updateTranslations(List<SystemModifiedTranslationDto> modifiedTranslations, Locale locale);

    void resetTranslations(List<String> sources, Locale locale);

    void refreshTranslationCache();

}
