/*
 * Builds the translations part of the exported configuration, with one language entry for each
 * supported locale. For each locale, exportConfiguration creates a language DTO and then calls
 * three helpers in a fixed order: config element, custom and system translations. Each helper asks
 * its provider for that locale's entries and stores them on a typed holder as a JSON string
 * produced by a converter. A JsonProcessingException from any converter aborts the whole export
 * rather than skipping one language.
 */
package com.valdador.pwfl.configuration.exports.translations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.configuration.converters.translations.ConfigurationDtoConfigTranslationsConverter;
import com.valdador.pwfl.configuration.converters.translations.ConfigurationDtoCustomTranslationsConverter;
import com.valdador.pwfl.configuration.converters.translations.ConfigurationDtoSystemTranslationsConverter;
import com.valdador.pwfl.configuration.dto.translations.ConfigurationDtoAvailableLanguage;
import com.valdador.pwfl.configuration.dto.translations.ConfigurationDtoTranslationsType;
import com.valdador.pwfl.configuration.dto.translations.TranslationType;
import com.valdador.pwfl.translation.ConfigElementTranslationProvider;
import com.valdador.pwfl.translation.CustomTranslationProvider;
import com.valdador.pwfl.translation.SystemTranslationProvider;
import com.valdador.pwfl.translation.dto.ConfigElementTranslationDto;
import com.valdador.pwfl.translation.dto.CustomTranslationDto;
import com.valdador.pwfl.translation.dto.SystemTranslationDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportTranslations {

    @Autowired
    private ConfigElementTranslationProvider configElementTranslationProvider;
    @Autowired
    private CustomTranslationProvider customTranslationProvider;
    @Autowired
    private SystemTranslationProvider systemTranslationProvider;
    @Autowired
    private SystemPropertiesHelper systemPropertiesHelper;

    public List<ConfigurationDtoAvailableLanguage> exportConfiguration() throws JsonProcessingException {
        List<ConfigurationDtoAvailableLanguage> availableLanguages = new ArrayList<>();
        // The map key is the locale and the value is its display name. Languages are emitted in
        // the map's own iteration order, and an empty map yields an empty list.
        Map<Locale, String> supportedLocales = systemPropertiesHelper.getSupportedLocales();

        for (Entry<Locale, String> supportedLocale : supportedLocales.entrySet()) {
            // The display name is capitalized and the code is only the locale's language part,
            // e.g. entry (pl_PL, "polski") gives name "Polski" and code "pl", with the region
            // dropped.
            ConfigurationDtoAvailableLanguage configurationDtoAvailableLanguage = new ConfigurationDtoAvailableLanguage(
                    StringUtils.capitalize(supportedLocale.getValue()), supportedLocale.getKey().getLanguage());
            // Each language always gets exactly three translation types, in the order
            // CONFIG_ELEMENT, CUSTOM, SYSTEM.
            List<ConfigurationDtoTranslationsType> translationsTypes = new ArrayList<>();

            ConfigurationDtoTranslationsType configElementTranslationsType = getConfigurationTranslations(supportedLocale);
            translationsTypes.add(configElementTranslationsType);

            ConfigurationDtoTranslationsType customTranslationsType = getCustomTranslations(supportedLocale);
            translationsTypes.add(customTranslationsType);

            ConfigurationDtoTranslationsType systemTranslationsType = getSystemTranslations(supportedLocale);
            translationsTypes.add(systemTranslationsType);

            configurationDtoAvailableLanguage.setList(translationsTypes);

            availableLanguages.add(configurationDtoAvailableLanguage);
        }

        return availableLanguages;
    }

    /**
     * Each of the three helpers follows the same pattern: create a holder tagged with its
     * TranslationType, fetch the locale's entries from one provider, and store them as JSON.
     */
    private ConfigurationDtoTranslationsType getConfigurationTranslations(Entry<Locale, String> supportedLocale) throws JsonProcessingException {
        ConfigurationDtoTranslationsType configElementTranslationsType = new ConfigurationDtoTranslationsType(TranslationType.CONFIG_ELEMENT);

        // Config element translations are requested through getModifiedTranslations with the full
        // Locale, while the converter below receives only the language code string.
        List<ConfigElementTranslationDto> modifiedTranslations = configElementTranslationProvider
                .getModifiedTranslations(supportedLocale.getKey());
        // The converter serializes the list to JSON together with the language code, so the stored
        // value is a string rather than a list of objects.
        configElementTranslationsType.setValue(ConfigurationDtoConfigTranslationsConverter.toJsonValue(modifiedTranslations,
                supportedLocale.getKey().getLanguage()));

        return configElementTranslationsType;
    }

    private ConfigurationDtoTranslationsType getCustomTranslations(Entry<Locale, String> supportedLocale) throws JsonProcessingException {
        ConfigurationDtoTranslationsType customTranslationsType = new ConfigurationDtoTranslationsType(TranslationType.CUSTOM);

        // Custom translations come from getCustomTranslations instead of a modified-only query,
        // unlike the other two types.
        List<CustomTranslationDto> customTranslations = customTranslationProvider.getCustomTranslations(supportedLocale.getKey());
        customTranslationsType
                .setValue(ConfigurationDtoCustomTranslationsConverter.toJsonValue(customTranslations, supportedLocale.getKey().getLanguage()));

        return customTranslationsType;
    }

    private ConfigurationDtoTranslationsType getSystemTranslations(Entry<Locale, String> supportedLocale) throws JsonProcessingException {
        ConfigurationDtoTranslationsType systemTranslationsType = new ConfigurationDtoTranslationsType(TranslationType.SYSTEM);

        // System translations use the provider's getModifiedTranslations for the locale, in the
        // same way as config element translations.
        List<SystemTranslationDto> systemModifiedTranslations = systemTranslationProvider.getModifiedTranslations(supportedLocale.getKey());
        systemTranslationsType.setValue(
                ConfigurationDtoSystemTranslationsConverter.toJsonValue(systemModifiedTranslations, supportedLocale.getKey().getLanguage()));

        return systemTranslationsType;
    }
}
