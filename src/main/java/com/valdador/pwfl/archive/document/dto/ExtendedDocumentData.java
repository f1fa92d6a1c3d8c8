/*
 * Immutable extended view: the basic document data plus formatted dates, owner, description, size,
 * current version, comment and all versions.
 */
package com.valdador.pwfl.archive.document.dto;

import java.util.List;

public record ExtendedDocumentData(
        DocumentData documentData,
        String archivizationDate,
        String expirationDate,
        String ownerName,
        String description,
        Long size,
        FileVersionDto currentVersion,
        String comment,
        List<FileVersionDto> versions) {
}
