/*
 * Declares a lookup of the available translation types.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.configuration.dto.translations.TranslationType;

import java.util.List;

public interface TranslationsService {
    List<TranslationType> getTranslationTypes();
}
