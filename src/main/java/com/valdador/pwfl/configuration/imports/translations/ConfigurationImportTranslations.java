/*
 * Imports translation bundles for each language in an exported configuration. Each translations
 * element returned for a language carries JSON text, which is parsed and passed to one of three
 * import services chosen by the element's translation type: system, configuration element or
 * custom. The added and modified counts from each import are formatted with localized labels and
 * recorded in the shared transfer audit under the matching element type. A parsing failure part
 * way through ends the loop by propagating a JsonProcessingException out of the method.
 */
package com.valdador.pwfl.configuration.imports.translations;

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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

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
     * Used only for readTree, so one instance serves all three parse helpers.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();


    @Transactional
    public void importConfiguration(List<ConfigurationDtoAvailableLanguage> languages,
                                    ConfigurationTransferAudit importAudit) throws JsonProcessingException {

        // Each switch case assigns this before the audit call reads it.
        ImportTranslationsResult importTranslationsResult;
        for (ConfigurationDtoAvailableLanguage language : languages) {
            // The list comes from getOnlySelectedElements, so elements not returned there produce
            // neither an import nor an audit entry.
            final List<ConfigurationDtoTranslationsType> typesToImport = language.getOnlySelectedElements();
            for (ConfigurationDtoTranslationsType type : typesToImport) {
                // A translation type with no case here leaves the switch without an import or an
                // audit entry, and a null enum value throws a NullPointerException at the switch.
                switch (type.getTranslationType()) {
                    case SYSTEM:
                        importTranslationsResult = importSystemTranslations(type);
                        importAudit.addElement(ConfigurationTransferAudit.ElementType.SYSTEM_TRANSLATIONS,
                                prepareAudit(importTranslationsResult));
                        break;
                    case CONFIG_ELEMENT:
                        importTranslationsResult = importConfigTranslations(type);
                        importAudit.addElement(ConfigurationTransferAudit.ElementType.CONFIG_TRANSLATIONS,
                                prepareAudit(importTranslationsResult));
                        break;
                    case CUSTOM:
                        importTranslationsResult = importCustomTranslations(type);
                        importAudit.addElement(ConfigurationTransferAudit.ElementType.CUSTOM_TRANSLATIONS,
                                prepareAudit(importTranslationsResult));
                        break;
                }
            }
        }
    }

    /**
     * Builds the audit text from two message keys and the counts: for example, 3 added and 5
     * modified gives "<label>: 3, <label>: 5". The label wording depends on what the message
     * helper resolves.
     */
    private String prepareAudit(ImportTranslationsResult importTranslationsResult) {
        return String.format("%s: %d, %s: %d",
                messageHelper.getMessage("Nowe"),
                importTranslationsResult.getAddedCount(),
                messageHelper.getMessage("Zmodyfikowane"),
                importTranslationsResult.getModifiedCount());
    }

    /**
     * Each helper parses the element's value as JSON first, so malformed text throws
     * JsonProcessingException before the service is called and nothing is imported for that
     * element.
     */
    private ImportTranslationsResult importSystemTranslations(ConfigurationDtoTranslationsType type)
            throws JsonProcessingException {
        return importSystemTranslations.importTranslationsFromJson(objectMapper.readTree(type.getValue()));
    }

    private ImportTranslationsResult importCustomTranslations(ConfigurationDtoTranslationsType type)
            throws JsonProcessingException {
        return importCustomTranslations.importTranslationsFromJson(objectMapper.readTree(type.getValue()));
    }

    private ImportTranslationsResult importConfigTranslations(ConfigurationDtoTranslationsType type)
            throws JsonProcessingException {
        return importConfigElementTranslations.importTranslationsFromJson(
                objectMapper.readTree(type.getValue()));
    }
}
