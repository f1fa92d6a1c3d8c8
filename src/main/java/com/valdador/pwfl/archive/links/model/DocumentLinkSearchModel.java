/*
 * Groups a link search's inputs: the list of variable filters that DocumentLinkSearchModelMapper
 * flattens, a separate addToArchiveDate filter, and the document class entries.
 */
package com.valdador.pwfl.archive.links.model;

import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;

import java.util.List;

public record DocumentLinkSearchModel(
        List<DocumentSearchVariableSearchModel> linkFilters,
        DocumentSearchVariableSearchModel addToArchiveDate,
        List<DocumentLinkDocumentClassSearchModel> documentClasses
) {
}
