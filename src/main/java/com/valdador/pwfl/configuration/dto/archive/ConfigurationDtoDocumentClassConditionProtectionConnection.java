/*
 * Pairs one resource id and its group flag with a logical connection string for a document class's
 * condition protections. Every field is set through setters, and the flag defaults to false.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: document class condition protection connection.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassConditionProtectionConnection extends ConfigurationDtoConfigObject {

    private String resourceId;
    private boolean group;
    private String logicalConnection;
}
