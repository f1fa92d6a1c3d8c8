/*
 * Names one child index to display in an association, together with its position. The ordinal is
 * boxed, so it stays null when no position is set.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: document class association displayed child index.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassAssociationDisplayedChildIndex extends ConfigurationDtoConfigObject {

    private String indexName;
    private Integer ordinalNumber;
}
