/*
 * Imports translations back from the per-language export structure. For each language it takes
 * only the selected translation types, parses each type's JSON string into a tree, and hands it to
 * the matching system, config element or custom import service. The added and modified counts from
 * each import are written into the transfer audit as one formatted entry, under the matching audit
 * element type.
 */
package com.valdador.pwfl.configuration.translations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.translations.ConfigurationDtoAvailableLanguage;
import com.valdador.pwfl.configuration.dto.translations.ConfigurationDtoTranslationsType;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ImportConfigElementTranslationsService;
import com.valdador.pwfl.translation.ImportCustomTranslationsService;
import com.valdador.pwfl.translation.ImportSystemTranslationsService;
import com.valdador.pwfl.translation.ImportTranslationsResult;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Imports translations included in ConfigurationDtoAvailableLanguage using Translations API interface. Calls in this component
 * appropriate translations importers for: config element translations, custom messages and system messages.
 */
@Slf4j
@Component
public class ConfigurationImportTranslations {

    @Autowired
    private ImportSystemTranslationsService importSystemTranslations;

    @Autowired
    private ImportCustomTranslationsService importCustomTranslations;

    @Autowired
    private ImportConfigElementTranslationsService importConfigElementTranslations;

    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * One mapper is shared by all three import helpers; readTree on an already configured
     * ObjectMapper can be called repeatedly and concurrently.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Iterates over given languages and imports each selected translation type, adding the import result to the audit.
     */
    @Transactional(rollbackFor = JsonProcessingException.class)
    public void importConfiguration(List<ConfigurationDtoAvailableLanguage> languages, ConfigurationTransferAudit importAudit) throws JsonProcessingException {
        // Languages are processed in list order inside one transaction. Because rollbackFor names
        // JsonProcessingException, a checked exception that Spring would otherwise commit on, a
        // malformed JSON value in a later language also undoes imports already done for earlier
        // ones.
        for (ConfigurationDtoAvailableLanguage language : languages) {
            // Only types marked as selected are imported; unselected types leave no audit entry.
            List<ConfigurationDtoTranslationsType> typesToImport = language.getOnlySelectedElements();
            for (ConfigurationDtoTranslationsType type : typesToImport) {
                switch (type.getTranslationType()) {
                    case SYSTEM: {
                        ImportTranslationsResult importTranslationsResult = importSystemTranslations(type);
                        importAudit.addElement(ConfigurationTransferAudit.ElementType.SYSTEM_TRANSLATIONS, prepareAudit(importTranslationsResult));
                        break;
                    }
                    case CONFIG_ELEMENT: {
                        ImportTranslationsResult importTranslationsResult = importConfigTranslations(type);
                        importAudit.addElement(ConfigurationTransferAudit.ElementType.CONFIG_TRANSLATIONS, prepareAudit(importTranslationsResult));
                        break;
                    }
                    case CUSTOM: {
                        ImportTranslationsResult importTranslationsResult = importCustomTranslations(type);
                        importAudit.addElement(ConfigurationTransferAudit.ElementType.CUSTOM_TRANSLATIONS, prepareAudit(importTranslationsResult));
                        break;
                    }
                    // A translation type other than the three handled is skipped silently, with no
                    // import and no audit entry.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Prepare imported elements for audit.
     */
    private String prepareAudit(ImportTranslationsResult importTranslationsResult) {
        // Both labels come from message lookups, so with 3 added and 5 modified the audit text is
        // "<first label>: 3, <second label>: 5".
        return String.format("%s: %d, %s: %d",
                messageHelper.getMessage("Nowe"), importTranslationsResult.getAddedCount(),
                messageHelper.getMessage("Zmodyfikowane"), importTranslationsResult.getModifiedCount());
    }

    private ImportTranslationsResult importSystemTranslations(ConfigurationDtoTranslationsType type) throws JsonProcessingException {
        // readTree throws JsonProcessingException on an unparseable value before the service is
        // called; the exception propagates out of importConfiguration and triggers the rollback.
        ImportTranslationsResult translations = importSystemTranslations.importTranslationsFromJson(objectMapper.readTree(type.getValue()));
        log.trace("[CONFIG TRANSFER] System translations added");
        return translations;
    }

    /**
     * Same parse-then-import steps as importSystemTranslations, only routed to the custom messages
     * service.
     */
    private ImportTranslationsResult importCustomTranslations(ConfigurationDtoTranslationsType type) throws JsonProcessingException {
        ImportTranslationsResult translations = importCustomTranslations.importTranslationsFromJson(objectMapper.readTree(type.getValue()));
        log.trace("[CONFIG TRANSFER] Custom translations added");
        return translations;
    }

    private ImportTranslationsResult importConfigTranslations(ConfigurationDtoTranslationsType type) throws JsonProcessingException {
        ImportTranslationsResult translations = importConfigElementTranslations.importTranslationsFromJson(objectMapper.readTree(type.getValue()));
        log.trace("[CONFIG TRANSFER] Config translations added");
        return translations;
    }

}
