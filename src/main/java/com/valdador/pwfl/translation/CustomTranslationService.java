/*
 * Contract for managing custom translations: listing supported locales, applying a batch of edits
 * or a full reset for one locale, and supplying per-locale resource bundles.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.CustomModifiedTranslationDto;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Function;

public interface CustomTranslationService {

    List<String> getLocales();
    void updateTranslations(List<CustomModifiedTranslationDto> modifiedTranslations, Locale locale);
    void resetTranslations(Locale locale);
    
    Function<Locale, ResourceBundle> getBundleFunction();
}
