/*
 * Serves system translation overrides stored through TranslationEntryDao, reading them from an
 * in-memory map keyed by source, locale, key and scope. The map is built at startup and rebuilt 30
 * seconds after each previous run ends. It is also rebuilt after every batch of edits or reset, so
 * findTranslation sees stored changes only after a rebuild. Edits arrive as a list tagged update,
 * delete or add. Updates and adds are validated, and their values are passed through Jsoup's basic
 * safelist before saving.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.dto.SystemModifiedTranslationDto;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class SystemTranslationServiceImpl implements SystemTranslationService {

    @Autowired
    private TranslationEntryDao dao;
    @Autowired
    private TranslatorRegistry translatorRegistry;
    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * Compared case-insensitively; this translator is left out of every list of system translator
     * names and sources.
     */
    private final String customMessagesTranslatorName = "custom-messages";

    /**
     * The whole map is swapped by reference on refresh, and volatile makes the new map visible to
     * readers on other threads without locking.
     */
    private volatile ConcurrentMap<Key, TranslationEntry> translationCache = new ConcurrentHashMap<>();

    @PostConstruct
    private void init() {
        refreshTranslationCache();
    }

    @Override
    @Scheduled(fixedDelay = 30_000L)
    public void refreshTranslationCache() {
        // Runs in its own Hibernate transaction through TransactionWrapper. If loading fails,
        // including when two rows share a Key and toConcurrentMap throws IllegalStateException, a
        // warning is logged and the previous map stays in use.
        try {
            this.translationCache = transactionWrapper.doInHibernateTransaction(session ->
                    dao.getAll().stream()
                            .collect(Collectors.toConcurrentMap(Key::new, Function.identity())));
        } catch (Exception e) {
            log.warn("Failed to refresh translation cache", e);
        }

    }

    @Override
    public Optional<TranslationEntry> findTranslation(String source, String key, Locale locale, TranslatorScope scope) {
        // The full language tag (e.g. "pl-PL") is tried first, then the language part alone (e.g. "pl").
        TranslationEntry entry = translationCache.get(new Key(source, locale.toLanguageTag(), key, scope));
        if (entry == null) {
            entry = translationCache.get(new Key(source, locale.getLanguage(), key, scope));
        }
        // An empty Optional means no override is cached for either form of the locale.
        return Optional.ofNullable(entry);
    }

    @Override
    @Transactional
    public List<TranslationEntry> getTranslations(String source, Locale locale, TranslatorScope scope) {

        return dao.findTranslations(source, locale, scope);

    }

    @Override
    @Transactional
    public List<String> getTranslationSources() {
        // Names are gathered across all scopes and duplicates are dropped. plusworkflow sorts
        // first and the rest alphabetically, so [b, plusworkflow, a] becomes [plusworkflow, a, b].
        return Arrays.stream(TranslatorScope.values()).flatMap(scope -> getSystemTranslatorNames(scope).stream())
                .distinct()
                .sorted((str1, str2) -> {
                    if (str1.equals("plusworkflow")) {
                        return -1;
                    } else if (str2.equals("plusworkflow")) {
                        return 1;
                    } else {
                        return str1.compareTo(str2);
                    }
                })
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public List<String> getLocales() {
        // Reads the semicolon-separated SupportedLanguages property and upper-cases each entry, so
        // pl;en yields [PL, EN].
        return Arrays.stream(SystemProperties.getString("SupportedLanguages").split(";"))
                .map(String::toUpperCase)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getSystemTranslatorNames(TranslatorScope scope) {
        return translatorRegistry.getAllByName(scope).keySet().stream()
                .filter(name -> !name.equalsIgnoreCase(customMessagesTranslatorName))
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void updateTranslations(List<SystemModifiedTranslationDto> modifiedTranslations, Locale locale) {

        // The batch is split three ways by modification type, and entries with any other type are
        // ignored. The parts then run in the order update, delete, add, each followed by its own
        // cache refresh.
        List<SystemModifiedTranslationDto> translationsToUpdate =
                modifiedTranslations.stream().filter
                        (modifiedTranslationDto ->
                                modifiedTranslationDto.getModificationType().equals(TranslationModificationType.UPDATE))
                        .collect(Collectors.toList());

        List<SystemModifiedTranslationDto> translationsToDelete =
                modifiedTranslations.stream().filter
                        (modifiedTranslationDto ->
                                modifiedTranslationDto.getModificationType().equals(TranslationModificationType.DELETE))
                        .collect(Collectors.toList());

        List<SystemModifiedTranslationDto> translationsToAdd =
                modifiedTranslations.stream().filter
                        (modifiedTranslationDto ->
                                modifiedTranslationDto.getModificationType().equals(TranslationModificationType.ADD))
                        .collect(Collectors.toList());

        updateSystemTranslations(translationsToUpdate);
        deleteSystemTranslations(translationsToDelete);
        addSystemTranslations(translationsToAdd, locale);
    }

    @Override
    @Transactional
    public void resetTranslations(List<String> sources, Locale locale) {
        // An empty sources list keeps every stored override for the locale, so all of them are
        // deleted; otherwise only overrides whose source is listed are deleted.
        List<TranslationEntry> modifiedTranslationsToDelete = dao.findSystemTranslationsForLocale(locale);

        if (!sources.isEmpty()) {
            modifiedTranslationsToDelete = modifiedTranslationsToDelete.stream()
                    .filter(translationEntry -> sources.contains(translationEntry.getSource()))
                    .collect(Collectors.toList());
        }
        for (TranslationEntry translationToDelete : modifiedTranslationsToDelete) {
            dao.delete(translationToDelete);
        }
        refreshTranslationCache();
    }

    private void updateSystemTranslations(List<SystemModifiedTranslationDto> translationsToUpdate) {

        translationsToUpdate.forEach(updatedTranslation -> {
            TranslationEntry existingTranslation = dao.get(updatedTranslation.getId());
            // A missing id fails the whole call with IllegalArgumentException before later entries
            // are processed.
            if (existingTranslation == null) {
                throw new IllegalArgumentException(MessageHelper.getMessage("Tlumaczenie_systemowe_nie_istnieje", updatedTranslation.getId()));
            }
            validateTranslation(updatedTranslation);
            // Validation sees the raw value, so the length limit applies before cleaning. Cleaning
            // keeps only the basic safelist's tags, and with pretty printing off the output is not
            // reformatted.
            existingTranslation.setValue(Jsoup.clean(updatedTranslation.getValue(), "", Safelist.basic(),
                    new Document.OutputSettings().prettyPrint(false)));
            dao.merge(existingTranslation);
        });
        refreshTranslationCache();
    }

    private void deleteSystemTranslations(List<SystemModifiedTranslationDto> translationsToDelete) {

        translationsToDelete.forEach(translationToDelete -> {
            TranslationEntry existingTranslation = dao.get(translationToDelete.getId());
            if (existingTranslation == null) {
                throw new IllegalArgumentException(MessageHelper.getMessage("Tlumaczenie_systemowe_nie_istnieje", translationToDelete.getId()));
            }
            dao.delete(existingTranslation);
        });
        refreshTranslationCache();
    }

    private void addSystemTranslations(List<SystemModifiedTranslationDto> translationsToAdd, Locale locale) {

        translationsToAdd.forEach(translationToAdd -> {
            validateTranslation(translationToAdd);
            // The stored locale is the language tag of the locale argument, e.g. pl-PL.
            TranslationEntry newTranslation = TranslationEntry.builder()
                    .source(translationToAdd.getSource())
                    .locale(locale.toLanguageTag())
                    .key(translationToAdd.getKey())
                    .value(Jsoup.clean(translationToAdd.getValue(), "", Safelist.basic(),
                            new Document.OutputSettings().prettyPrint(false)))
                    .scope(translationToAdd.getScope())
                    .build();
            dao.save(newTranslation);

        });
        refreshTranslationCache();
    }

    /**
     * Blank means null, empty or whitespace only. The length check counts characters of the
     * uncleaned value against TranslationEntry.MAX_TRANSLATION_LENGTH.
     */
    private void validateTranslation(SystemModifiedTranslationDto translation) {

        if (StringUtils.isBlank(translation.getSource()) || StringUtils.isBlank(translation.getKey())) {
            throw new ServiceException(MessageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
        if (StringUtils.isBlank(translation.getValue())) {
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_nie_moze_byc_puste"));
        }
        if (translation.getValue().length() > TranslationEntry.MAX_TRANSLATION_LENGTH) {
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_musi_byc_krotsze_niz", TranslationEntry.MAX_TRANSLATION_LENGTH));
        }
    }

    @Data
    @AllArgsConstructor
    private final class Key {

        private final String source;
        private final String locale;
        private final String key;
        private final TranslatorScope scope;

        Key(TranslationEntry translationEntry) {
            source = translationEntry.getSource();
            locale = translationEntry.getLocale();
            key = translationEntry.getKey();
            scope = translationEntry.getScope();
        }
    }


}
