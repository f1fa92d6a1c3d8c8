/*
 * Turns a translation type into a label and value pair, built either directly, through the Lombok
 * builder or through the factory method.
 */
package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.configuration.dto.translations.TranslationType;
import com.valdador.pwfl.i18n.MessageHelper;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor
public class TranslationTypeDto {

    private String label;
    private String value;

    /**
     * The label is whatever MessageHelper.getMessage returns for the type's translation key, and
     * the value is the type's name().
     */
    public static TranslationTypeDto from(TranslationType translationType) {
        return TranslationTypeDto.builder()
                .label(MessageHelper.getMessage(translationType.getTranslationKey()))
                .value(translationType.name())
                .build();
    }
}
