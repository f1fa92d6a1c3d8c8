/*
 * Pairs a parent class index with a child class index by name for one association. Both names stay
 * null until they are set through setters.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: document class association index.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassAssociationIndex extends ConfigurationDtoConfigObject {

    private String parentIndexName;
    private String childIndexName;
}
