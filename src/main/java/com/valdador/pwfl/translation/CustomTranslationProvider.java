/*
 * Contract for listing the custom translation entries of one locale as DTOs.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.CustomTranslationDto;

import java.util.List;
import java.util.Locale;

public interface CustomTranslationProvider {

    List<CustomTranslationDto> getCustomTranslations(Locale locale);
}
