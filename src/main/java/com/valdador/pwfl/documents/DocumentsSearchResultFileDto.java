/*
 * Immutable record for one matched file with document, class, score, extract and modify/delete
 * right flags.
 */
package com.valdador.pwfl.documents;

public record DocumentsSearchResultFileDto(Long documentId, Long docClassId, String docClassName,
                                           Long fileId, Float score, String extract, boolean hasModifyRight,
                                           boolean hasDeleteRight) {
}
