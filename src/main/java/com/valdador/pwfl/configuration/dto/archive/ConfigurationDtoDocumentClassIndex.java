/*
 * Describes one index of a document class for transfer, with its type, order and values text. It
 * also holds a list of patterns that starts empty.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: document class index.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassIndex extends ConfigurationDtoConfigObject {

    private Long id;
    private String name;
    private String description;
    private String type;
    private Long orderId;
    private String values;
    private ConfigurationDtoListContainer<ConfigurationDtoDocumentClassIndexPattern> patterns = new ConfigurationDtoListContainer<>();

    /**
     * Both id and name are stored, but only the name is handed to the base constructor.
     */
    public ConfigurationDtoDocumentClassIndex(Long id, String name) {
        super(name);
        this.id = id;
        this.name = name;
    }
}
