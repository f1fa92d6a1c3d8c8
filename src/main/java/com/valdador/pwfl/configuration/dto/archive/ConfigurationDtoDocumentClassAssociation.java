/*
 * Links a child document class to a parent class by name for configuration transfer. It carries
 * pairs of matched indexes and the child indexes to display, and both lists start as empty
 * containers.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: document class association.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassAssociation extends ConfigurationDtoConfigObject {

    private String childClassName;
    private String parentClassName;
    private String separator;
    private boolean associateOnEmptyValues;
    private ConfigurationDtoListContainer<ConfigurationDtoDocumentClassAssociationIndex> associatedIndexes = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoDocumentClassAssociationDisplayedChildIndex> displayedChildIndexes = new ConfigurationDtoListContainer<>();

    /**
     * Only the child class name is set here. The parent name and separator come from setters, and
     * associateOnEmptyValues stays false until set.
     */
    public ConfigurationDtoDocumentClassAssociation(String childClassName) {
        super(childClassName);
        this.childClassName = childClassName;
    }
}
