/*
 * Turns translator messages and stored translation entries into SystemTranslationDto lists.
 * Defaults come from the registered translators of every scope, as named by
 * SystemTranslationService, with any GuiTranslator replaced by its parent before its messages are
 * read. Modified translations come from the DAO for the given locale.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.SystemTranslationDto;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class SystemTranslationProviderImpl implements SystemTranslationProvider {

    @Autowired
    private TranslationEntryDao dao;
    @Autowired
    private SystemTranslationService systemTranslationService;
    @Autowired
    private TranslatorRegistry translatorRegistry;

    @Override
    public List<SystemTranslationDto> getDefaultTranslations(Locale locale) {
        List<SystemTranslationDto> defaultTranslations = new LinkedList<>();
        // Walks every scope and each system translator name listed for it, so the custom-messages
        // translator left out by getSystemTranslatorNames contributes nothing.
        Arrays.stream(TranslatorScope.values()).forEach(scope -> {
            List<String> translatorNames = systemTranslationService.getSystemTranslatorNames(scope);
            translatorNames.forEach(translatorName -> defaultTranslations.addAll(getDefaultTranslations(translatorName, locale, scope)));
        });
        return defaultTranslations;
    }

    @Override
    public List<SystemTranslationDto> getDefaultTranslations(String translatorName, Locale locale, TranslatorScope scope) {
        // The translator name serves as the source copied into each DTO, and the locale is
        // recorded as its language tag, e.g. pl-PL.
        Translator systemTranslator = unwrapped(translatorRegistry.get(translatorName, scope));
        Map<String, String> translations = systemTranslator.getMessages(locale);
        return translations.entrySet().stream()
                .map(entry -> new SystemTranslationDto(entry.getKey(), entry.getValue(), locale.toLanguageTag(), scope, translatorName))
                .collect(Collectors.toList());
    }

    private Translator unwrapped(Translator translator) {
        if (translator instanceof GuiTranslator) {
            return ((GuiTranslator) translator).getParent();
        }
        return translator;
    }


    @Override
    public List<SystemTranslationDto> getModifiedTranslations(Locale locale) {
        // Unlike the defaults, these DTOs carry the stored entry's id, locale, scope and source as
        // saved.
        return dao.findSystemTranslationsForLocale(locale).stream()
                .map(translationEntry -> new SystemTranslationDto(translationEntry.getId(),
                        translationEntry.getKey(),
                        translationEntry.getValue(),
                        translationEntry.getLocale(),
                        translationEntry.getScope(),
                        translationEntry.getSource()))
                .collect(Collectors.toList());
    }


}
