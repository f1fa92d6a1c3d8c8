package com.valdador.pwfl.configuration.translations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Fetch all modified translations via Translations API interface and add to list ConfigurationDtoTranslationsType.
 * ConfigurationDtoAvailableLanguage represents translations for all system languages.
 */
@Slf4j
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

    /**
     * Calls translation providers and fetches translations of config elements, custom messages and system messages in supported languages.
     *
     * @return list of translations in all system languages
     */
    public List<ConfigurationDtoAvailableLanguage> exportConfiguration() throws JsonProcessingException {
        // Produces one entry per supported locale, each holding exactly three translation types.
        List<ConfigurationDtoAvailableLanguage> availableLanguages = new ArrayList<>();
        // The map's value is the display name and its key the locale; the list follows the map's
        // iteration order.
        Map<Locale, String> supportedLocales = systemPropertiesHelper.getSupportedLocales();
        for (Entry<Locale, String> supportedLocale : supportedLocales.entrySet()) {
            // The display name is capitalized for presentation, e.g. "polski" becomes "Polski";
            // only the language code of the locale is kept as the identifier.
            ConfigurationDtoAvailableLanguage configurationDtoAvailableLanguage = new ConfigurationDtoAvailableLanguage(StringUtils.capitalize(supportedLocale.getValue()), supportedLocale.getKey().getLanguage());

            List<ConfigurationDtoTranslationsType> translationsTypes = new ArrayList<>();

            // The order config element, custom, then system fixes the order of the types in the
            // exported list.
            ConfigurationDtoTranslationsType configElementTranslationsType = getConfigurationTranslations(supportedLocale);
            translationsTypes.add(configElementTranslationsType);

            ConfigurationDtoTranslationsType customTranslationsType = getCustomTranslations(supportedLocale);
            translationsTypes.add(customTranslationsType);

            ConfigurationDtoTranslationsType systemTranslationsType = getSystemTranslations(supportedLocale);
            translationsTypes.add(systemTranslationsType);

            // Every type is added even when its JSON is an empty array, so each language always
            // carries all three types.
            configurationDtoAvailableLanguage.setList(translationsTypes);
            availableLanguages.add(configurationDtoAvailableLanguage);
        }
        // Logged once after all locales are processed; a JsonProcessingException in any locale
        // stops the whole export with no partial result returned.
        log.trace("[CONFIG TRANSFER] Translations loaded");

        return availableLanguages;
    }

    /**
     * Modified config element translations for given locale converts to export representation (json).
     *
     * @return packed into ConfigurationDtoTranslationsType config translations for given locale
     */
    private ConfigurationDtoTranslationsType getConfigurationTranslations(Entry<Locale, String> supportedLocale) throws JsonProcessingException {
        // Only modified config element translations are exported, not the full set.
        ConfigurationDtoTranslationsType configElementTranslationsType = new ConfigurationDtoTranslationsType(TranslationType.CONFIG_ELEMENT);
        List<ConfigElementTranslationDto> modifiedTranslations = configElementTranslationProvider.getModifiedTranslations(supportedLocale.getKey());
        // The JSON field suffix uses only the language part of the locale, so two locales that
        // share a language produce the same field name.
        configElementTranslationsType.setValue(ConfigurationDtoConfigTranslationsConverter.toJsonValue(modifiedTranslations, supportedLocale.getKey().getLanguage()));
        return configElementTranslationsType;
    }

    /**
     * Custom messages translations for given locale converts to export representation (json).
     *
     * @return packed into ConfigurationDtoTranslationsType custom messages translations for given locale
     */
    private ConfigurationDtoTranslationsType getCustomTranslations(Entry<Locale, String> supportedLocale) throws JsonProcessingException {
        ConfigurationDtoTranslationsType customTranslationsType = new ConfigurationDtoTranslationsType(TranslationType.CUSTOM);
        // All custom translations for the locale are exported, not only modified ones.
        List<CustomTranslationDto> customTranslations = customTranslationProvider.getCustomTranslations(supportedLocale.getKey());
        customTranslationsType.setValue(ConfigurationDtoCustomTranslationsConverter.toJsonValue(customTranslations, supportedLocale.getKey().getLanguage()));
        return customTranslationsType;
    }

    /**
     * Modified system messages translations for given locale converts to export representation (json).
     *
     * @return packed into ConfigurationDtoTranslationsType system messages translations for given locale
     */
    private ConfigurationDtoTranslationsType getSystemTranslations(Entry<Locale, String> supportedLocale) throws JsonProcessingException {
        ConfigurationDtoTranslationsType systemTranslationsType = new ConfigurationDtoTranslationsType(TranslationType.SYSTEM);
        // Only modified system translations are exported.
        List<SystemTranslationDto> systemModifiedTranslations = systemTranslationProvider.getModifiedTranslations(supportedLocale.getKey());
        systemTranslationsType.setValue(ConfigurationDtoSystemTranslationsConverter.toJsonValue(systemModifiedTranslations, supportedLocale.getKey().getLanguage()));
        return systemTranslationsType;
    }
}
