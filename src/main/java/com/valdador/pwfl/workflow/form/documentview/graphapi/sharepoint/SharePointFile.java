package com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint;

import java.time.OffsetDateTime;

/**
 * A file of a SharePoint library: drive item id, web URL, name, last change and who made it.
 */
public record SharePointFile(String id, String webUrl, String name, OffsetDateTime lastModifiedDateTime, String lastModifiedBy) {
}
