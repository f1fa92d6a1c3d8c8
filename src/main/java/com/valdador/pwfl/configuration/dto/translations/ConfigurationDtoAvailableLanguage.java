/*
 * A language, given by name and tag, that is itself the list container of its translation entries.
 * The constructor also puts languageName into the container metadata as its display value.
 */
package com.valdador.pwfl.configuration.dto.translations;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: available language.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoAvailableLanguage extends ConfigurationDtoListContainer<ConfigurationDtoTranslationsType> {

    private String languageName;
    private String languageTag;

    public ConfigurationDtoAvailableLanguage(String languageName, String languageTag) {
        this.languageName = languageName;
        this.languageTag = languageTag;
        getMetadata().setDisplayValue(languageName);
    }
}
