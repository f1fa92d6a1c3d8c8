/*
 * Applies edits to the custom translation entries held by TranslationEntryDao and keeps the
 * translation cache of SystemTranslationService in step. updateTranslations splits a batch by
 * modification type and runs the update, delete and add helpers in that order. Each helper writes
 * through the DAO and then refreshes the cache, and the update and add helpers also validate and
 * clean text with jsoup before writing. getBundleFunction hands out CustomResourceBundle instances
 * that read the entries back through the system service.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.dto.CustomModifiedTranslationDto;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CustomTranslationServiceImpl implements CustomTranslationService {

    @Autowired
    private SystemTranslationService systemTranslationService;
    @Autowired
    private TranslationEntryDao dao;

    /**
     * Splits the SupportedLanguages property on semicolons and uppercases each part, e.g. "pl;en"
     * gives ["PL", "EN"]; split drops trailing empty parts but keeps inner ones, so "pl;;en"
     * yields an empty string between them.
     */
    @Override
    public List<String> getLocales() {
        return Arrays.stream(SystemProperties.getString("SupportedLanguages").split(";"))
                .map(String::toUpperCase)
                .collect(Collectors.toList());
    }

    /**
     * Entries whose type is not UPDATE, DELETE or ADD are ignored. Updates and deletes find
     * entries by id and ignore the locale argument; only additions use it. Each helper refreshes
     * the cache after its own batch, so one call refreshes it three times.
     */
    @Override
    public void updateTranslations(List<CustomModifiedTranslationDto> modifiedTranslations, Locale locale) {
        List<CustomModifiedTranslationDto> translationsToUpdate = modifiedTranslations.stream()
                .filter(modifiedTranslationDto -> modifiedTranslationDto.getModificationType().equals(TranslationModificationType.UPDATE))
                .collect(Collectors.toList());

        List<CustomModifiedTranslationDto> translationsToDelete = modifiedTranslations.stream()
                .filter(modifiedTranslationDto -> modifiedTranslationDto.getModificationType().equals(TranslationModificationType.DELETE))
                .collect(Collectors.toList());

        List<CustomModifiedTranslationDto> translationsToAdd = modifiedTranslations.stream()
                .filter(modifiedTranslationDto -> modifiedTranslationDto.getModificationType().equals(TranslationModificationType.ADD))
                .collect(Collectors.toList());

        updateCustomTranslations(translationsToUpdate);
        deleteCustomTranslations(translationsToDelete);
        addCustomTranslations(translationsToAdd, locale);
    }


    /**
     * Deletes the entries one by one, then refreshes the cache once after all deletes.
     */
    @Override
    public void resetTranslations(Locale locale) {
        dao.findCustomTranslationsForLocale(locale)
                .forEach(translationEntry -> dao.delete(translationEntry));
        systemTranslationService.refreshTranslationCache();
    }

    /**
     * Each application of the returned function builds a new bundle bound to the given locale;
     * nothing is cached here.
     */
    @Override
    public Function<Locale, ResourceBundle> getBundleFunction() {
        return locale -> new CustomResourceBundle(systemTranslationService, locale);
    }

    /**
     * The existence check runs before validation, so an unknown id fails with
     * IllegalArgumentException even when the text is also invalid. Processing stops at the first
     * bad entry, and the final cache refresh runs only if every entry succeeded.
     */
    private void updateCustomTranslations(List<CustomModifiedTranslationDto> translationsToUpdate) {
        translationsToUpdate.forEach(updatedTranslation -> {
            TranslationEntry existingTranslation = dao.get(updatedTranslation.getId());
            if (existingTranslation == null) {
                throw new IllegalArgumentException(
                        MessageHelper.getMessage("Tlumaczenie_niestandardowe_nie_istnieje", updatedTranslation.getId())
                );
            }

            validateTranslation(updatedTranslation);
            // Both fields use jsoup's basic safelist, which strips tags outside it; the value also
            // turns pretty printing off so its line breaks and spacing are kept. Validation ran on
            // the uncleaned text, so the length limit applies before cleaning.
            existingTranslation.setKey(Jsoup.clean(updatedTranslation.getKey(), Safelist.basic()));
            existingTranslation.setValue(
                    Jsoup.clean(
                            updatedTranslation.getValue(),
                            "", Safelist.basic(),
                            new Document.OutputSettings().prettyPrint(false)
                    )
            );
            dao.merge(existingTranslation);
        });
        systemTranslationService.refreshTranslationCache();
    }

    /**
     * As with updates, an unknown id throws IllegalArgumentException and stops the batch before
     * the cache refresh.
     */
    private void deleteCustomTranslations(List<CustomModifiedTranslationDto> translationsToDelete) {
        translationsToDelete.forEach(translationToDelete -> {
            TranslationEntry existingTranslation = dao.get(translationToDelete.getId());
            if (existingTranslation == null) {
                throw new IllegalArgumentException(
                        MessageHelper.getMessage("Tlumaczenie_niestandardowe_nie_istnieje", translationToDelete.getId())
                );
            }
            dao.delete(existingTranslation);
        });
        systemTranslationService.refreshTranslationCache();
    }

    private void addCustomTranslations(List<CustomModifiedTranslationDto> translationsToAdd, Locale locale) {
        translationsToAdd.forEach(translationToAdd -> {
            validateTranslation(translationToAdd);
            // New entries get source "custom-messages", which CustomResourceBundle reads, and the
            // locale as a language tag, e.g. Locale("pl", "PL") is stored as "pl-PL".
            TranslationEntry newTranslation = TranslationEntry.builder()
                    .source("custom-messages")
                    .locale(locale.toLanguageTag())
                    .key(Jsoup.clean(translationToAdd.getKey(), Safelist.basic()))
                    .value(
                            Jsoup.clean(
                            translationToAdd.getValue(),
                                    "", Safelist.basic(),
                                    new Document.OutputSettings().prettyPrint(false)
                            )
                    ).build();
            dao.save(newTranslation);
        });
        systemTranslationService.refreshTranslationCache();
    }

    /**
     * Rejects null, empty or whitespace-only keys and values with ServiceException; a value of
     * exactly MAX_TRANSLATION_LENGTH characters passes, one more fails.
     */
    private void validateTranslation(CustomModifiedTranslationDto translation) {
        if (StringUtils.isBlank(translation.getKey())) {
            throw new ServiceException(MessageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }

        if (StringUtils.isBlank(translation.getValue())) {
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_nie_moze_byc_puste"));
        }

        if (translation.getValue().length() > TranslationEntry.MAX_TRANSLATION_LENGTH) {
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_musi_byc_krotsze_niz", TranslationEntry.MAX_TRANSLATION_LENGTH));
        }
    }
}
