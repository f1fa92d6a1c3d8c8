/*
 * Checks each selected link of a transferred configuration. Every connection must name a selected
 * document class that has the named index among its selected indexes. A non-blank link index name
 * must be one of the link's own selected indexes. validate passes the selected links and the
 * document classes container to a single check. Missing link indexes and class indexes are
 * reported per link, while missing document classes are pooled over all links and reported after
 * them, one error per class listing the links that use it.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassesContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinkConnection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinksContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ConfigurationTransferValidatorLinks implements ConfigurationElementTransferValidator {
    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        // Returned empty when there is no archive part or no links container.
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
        if (config.getArchive() != null) {
            ConfigurationDtoLinksContainer links = config.getArchive().getLinks();
            if (links != null) {
                validConnectDocClassesAndIndexes(links.getOnlySelectedElements(), config.getArchive().getDocClasses(), errors);
            }
        }

        return errors;
    }

    private void validConnectDocClassesAndIndexes(List<ConfigurationDtoLink> links, ConfigurationDtoDocumentClassesContainer docClasses,
                                                  List<ConfigurationElementTransferValidatorResult> errors) {
        Map<String, Set<String>> docClassesNotExist = new HashMap<>();
        // A missing document classes container counts as an empty selection, which makes every
        // connection's class missing.
        List<ConfigurationDtoDocumentClass> selectedDocClasses = docClasses != null ? docClasses.getOnlySelectedElements() : new ArrayList<>();
        for (ConfigurationDtoLink link: links) {
            if (link.getConnections() != null) {
                List<ConfigurationDtoLinkConnection> selectedLinkConnections = link.getConnections().getOnlySelectedElements();
                // Both collections are rebuilt for each link, so their errors never mix links.
                Set<String> indexesNotExist = new HashSet<>();
                Map<String, Set<String>> docClassesIndexesNotExist = new HashMap<>();
                for (ConfigurationDtoLinkConnection connection: selectedLinkConnections) {
                    // With no selected classes the class is recorded as missing, the same outcome
                    // a failed lookup below gives.
                    if (selectedDocClasses.size() > 0) {
                        // The first selected class with the connection's class name is used.
                        Optional<ConfigurationDtoDocumentClass> docClass = selectedDocClasses.stream().filter(dc -> dc.getName().equals(connection.getDocumentClassName())).findFirst();
                        if (docClass.isPresent()) {
                            if (docClass.get().getIndexes().getOnlySelectedElements().stream().noneMatch(i -> i.getName().equals(connection.getDocumentClassIndexName()))) {
                                docClassesIndexesNotExist.computeIfAbsent(connection.getDocumentClassName(), k -> new HashSet<>()).add(connection.getDocumentClassIndexName());
                            }
                        } else {
                            docClassesNotExist.computeIfAbsent(connection.getDocumentClassName(), k -> new HashSet<>()).add(link.getName());
                        }
                    } else {
                        docClassesNotExist.computeIfAbsent(connection.getDocumentClassName(), k -> new HashSet<>()).add(link.getName());
                    }

                    // Connections without a link index name skip this check; with a name, a link
                    // lacking an indexes container counts as not having the index.
                    if (StringUtils.isNotBlank(connection.getLinkIndexName())) {
                        if (link.getIndexes() == null || link.getIndexes().getOnlySelectedElements().stream().noneMatch(i -> i.getName().equals(connection.getLinkIndexName()))) {
                            indexesNotExist.add(connection.getLinkIndexName());
                        }
                    }
                }

                // Emitted before the class-index errors of the same link; index names are joined
                // in HashSet order.
                if (CollectionUtils.isNotEmpty(indexesNotExist)) {
                    String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_LINK_CONNECTION_INDEX_NOT_EXIST",
                            new Object[]{String.join(", ", indexesNotExist), link.getName()});
                    errors.add(ConfigurationElementTransferValidatorResult
                            .error(ConfigurationTransferValidationErrorType.LINK_CONNECTION_INDEX_NOT_EXIST, msg));
                }
                docClassesIndexesNotExist.forEach((k, v) -> {
                    String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_LINK_CONNECTION_DOC_CLASS_INDEX_NOT_EXIST",
                            new Object[]{v.stream().sorted().collect(Collectors.joining(", ")), k, link.getName()});
                    errors.add(ConfigurationElementTransferValidatorResult
                            .error(ConfigurationTransferValidationErrorType.LINK_CONNECTION_DOC_CLASS_INDEX_NOT_EXIST, msg));
                });
            }
        }
            // Runs once after all links, so a class missing for several links appears in one error
            // with the sorted link names.
            docClassesNotExist.forEach((k, v) -> {
                String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_LINK_CONNECTION_DOC_CLASS_NOT_EXIST",
                        new Object[]{k, v.stream().sorted().collect(Collectors.joining(", "))});
                errors.add(ConfigurationElementTransferValidatorResult
                        .error(ConfigurationTransferValidationErrorType.LINK_CONNECTION_DOC_CLASS_NOT_EXIST, msg));
            });
    }
}
