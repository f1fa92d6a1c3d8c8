/*
 * Immutable record bundling a document view table entry with a document class id and user id.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.talrarex.database.documentViews.DocumentViewsTable;

public record ExistingDocumentView(
        DocumentViewsTable view,
        Long documentClassId,
        String userId
) {
}
