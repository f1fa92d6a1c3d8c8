package com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint;

import java.util.List;

/**
 * Outcome of uploading several archive files: the files created in SharePoint and the failures.
 */
public record SharePointUploadResult(List<SharePointFile> successfulUploads, List<SharePointUploadFailure> failedUploads) {
}
