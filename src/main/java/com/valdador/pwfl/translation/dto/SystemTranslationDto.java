/*
 * Holds one system translation: key, value, locale as text, scope and source, plus an id.
 */
package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.translation.TranslatorScope;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SystemTranslationDto {

    private Long id;
    private String key;
    private String value;
    private String locale;
    private TranslatorScope scope;
    private String source;

    /**
     * Passes null as id to the all-fields constructor; key, value, locale and source are all
     * Strings, so their order must match.
     */
    public SystemTranslationDto(String key, String value, String locale, TranslatorScope scope, String source) {
        this(null, key, value, locale, scope, source);
    }
}
