/*
 * Carries one change to a config element translation: the kind of modification, the translation
 * id, the new value, and the element type, entity and field it targets.
 */
package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.TranslationModificationType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok builds the constructor from the fields in declaration order, so reordering fields
 * reorders its parameters.
 */
@Getter
@AllArgsConstructor
public class ConfigElementModifiedTranslationDto {

    private TranslationModificationType modificationType;
    private Long id;
    private String value;
    private TranslatedConfigElementType source;
    private Long translatedEntityId;
    private TranslatedFieldType translatedFieldType;

}
