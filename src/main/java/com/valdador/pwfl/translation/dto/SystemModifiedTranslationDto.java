/*
 * Describes one change to a system translation: its modification type, id, key, new value, source
 * and scope.
 */
package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.translation.TranslationModificationType;
import com.valdador.pwfl.translation.TranslatorScope;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The Lombok constructor takes fields in declaration order, and key, value and source share the
 * String type.
 */
@Getter
@AllArgsConstructor
public class SystemModifiedTranslationDto {

    private TranslationModificationType modificationType;
    private Long id;
    private String key;
    private String value;
    private String source;
    private TranslatorScope scope;

}
