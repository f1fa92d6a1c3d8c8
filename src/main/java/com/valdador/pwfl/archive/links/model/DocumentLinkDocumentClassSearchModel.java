/*
 * Holds one document class entry of a link search: its id, name, disabled flag and value flag.
 */
package com.valdador.pwfl.archive.links.model;

public record DocumentLinkDocumentClassSearchModel(
        Long id,
        String name,
        Boolean disabled,
        Boolean value
) {
}
