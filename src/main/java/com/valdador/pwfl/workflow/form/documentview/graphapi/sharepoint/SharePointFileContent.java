package com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint;

import java.io.InputStream;
import java.time.OffsetDateTime;

/**
 * Content of a SharePoint file as read from Graph, with the name to save it under (".pdf" for a PDF
 * rendition) and its last change.
 */
public record SharePointFileContent(InputStream content, String fileName, OffsetDateTime lastModifiedDateTime, String lastModifiedBy) {
}
