/*
 * Ties a link index to one index of a document class, with all three identified by name.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: link connection.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoLinkConnection extends ConfigurationDtoConfigObject {

    private String linkIndexName;
    private String documentClassName;
    private String documentClassIndexName;

    /**
     * The base object receives a composed label. For example, ("ID", "Invoice", "Number") gives
     * "ID - Invoice.Number", and a null part appears as the text null.
     */
    public ConfigurationDtoLinkConnection(String linkIndexName, String documentClassName, String documentClassIndexName) {
        super(linkIndexName + " - " + documentClassName + "." + documentClassIndexName);
        this.linkIndexName = linkIndexName;
        this.documentClassName = documentClassName;
        this.documentClassIndexName = documentClassIndexName;
    }
}
