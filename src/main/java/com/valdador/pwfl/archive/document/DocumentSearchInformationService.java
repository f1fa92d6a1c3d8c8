package com.valdador.pwfl.archive.document;

import com.valdador.pwfl.archive.document.dto.DocumentData;
import com.valdador.pwfl.archive.document.dto.ExtendedDocumentData;

/**
 * Read-only lookups that assemble document details for display, with index names and class name
 * translated.
 */
public interface DocumentSearchInformationService {

    /**
     * Returns information about a document.
     *
     * @param documentClassId id of document class
     * @param documentId      id of document
     * @return DTO with information
     */
    DocumentData getDocumentData(Long documentClassId, Long documentId);

    /**
     * Returns information about a document.
     *
     * @param documentClassId id of document class
     * @param documentId      id of document
     * @param fileId          id of file in this document
     * @return DTO with information
     */
    ExtendedDocumentData getExtendedDocumentData(Long documentClassId, Long documentId, Long fileId);
}
