/*
 * Holds one document class for configuration transfer: its scalar settings, a directory, an icon
 * and a file name template, plus child lists for indexes, actions, associations, protections and
 * rights. Every child list starts as an empty container, so a new instance can be filled without
 * null checks unless a setter replaces a list with null. Object fields such as the directory and
 * icon stay null until set.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: document class.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClass extends ConfigurationDtoConfigObject {

    private Long id;
    private String name;
    private String description;
    private Long maxFileSize;
    private Long expiration;
    private String expirationType;
    /**
     * The primitive flags encoding, compressing, showByLink and indexing read false until set, and
     * Lombok names their getters isEncoding, isCompressing and so on.
     */
    private boolean encoding;
    private boolean compressing;
    private boolean showByLink;
    private String ftsServerId;
    private String cipherAlgorithm;
    private String cipherMode;
    private Integer keyLength;
    private Long orderId;
    private boolean indexing;
    private String logicalConnection;
    private String allowedExtensions;
    private String blockedExtensions;
    private ConfigurationDtoDirectory docClassDirectory;
    private ConfigurationDtoIcon icon;
    private ConfigurationDtoFileNameTemplate fileNameTemplate;
    private ConfigurationDtoDocumentClassIndexesContainer indexes = new ConfigurationDtoDocumentClassIndexesContainer();
    private ConfigurationDtoDocumentClassActionsContainer actions = new ConfigurationDtoDocumentClassActionsContainer();
    private ConfigurationDtoDocumentClassAssociationsContainer associations = new ConfigurationDtoDocumentClassAssociationsContainer();
    private ConfigurationDtoListContainer<ConfigurationDtoDocumentClassProtection> protections = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoDocumentClassConditionProtection> conditionProtections = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoDocumentClassConditionProtectionConnection> conditionProtectionConnections = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoRightsContainer rights = new ConfigurationDtoRightsContainer();

    /**
     * The same name goes to the base object and to the name field. The id and all other settings
     * stay unset until their setters run.
     */
    public ConfigurationDtoDocumentClass(String name) {
        super(name);
        this.name = name;
    }
}
