package com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint;

/**
 * An archive file that could not be uploaded to SharePoint, and why.
 */
public record SharePointUploadFailure(Long fileId, String message) {
}
