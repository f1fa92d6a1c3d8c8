/*
 * Holds one config element translation with its locale as text, the element type, the entity id
 * and name, and the translated field.
 */
package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok's all-fields constructor follows declaration order, so moving a field silently changes
 * which argument lands where.
 */
@Getter
@AllArgsConstructor
public class ConfigElementTranslationDto {

    private Long id;
    private String value;
    private String locale;
    private TranslatedConfigElementType source;
    private Long translatedEntityId;
    private String translatedEntityName;
    private TranslatedFieldType translatedFieldType;


    /**
     * Delegates with id set to null; value, locale and translatedEntityName are all Strings, so
     * swapped arguments still compile.
     */
    public ConfigElementTranslationDto(String value, String locale, TranslatedConfigElementType source, Long translatedEntityId, String translatedEntityName, TranslatedFieldType translatedFieldType) {
        this(null, value, locale, source, translatedEntityId, translatedEntityName, translatedFieldType);
    }
}
