/*
 * One translation entry of a given TranslationType with its value. The constructor uses the enum
 * constant's name as the display value, so SYSTEM gives "SYSTEM" and a null type throws
 * NullPointerException.
 */
package com.valdador.pwfl.configuration.dto.translations;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: translations type.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoTranslationsType extends ConfigurationDtoConfigObject {

    private TranslationType translationType;
    private String value;

    public ConfigurationDtoTranslationsType(TranslationType translationType) {
        super(translationType.name());
        this.translationType = translationType;
    }
}
