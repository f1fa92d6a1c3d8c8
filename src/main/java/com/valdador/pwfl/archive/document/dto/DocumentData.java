/*
 * Immutable result naming a document, its translated class name, version number and index values.
 */
package com.valdador.pwfl.archive.document.dto;

import com.valdador.pwfl.archive.IndexInfo;

import java.util.List;

public record DocumentData(
        Long documentId,
        String documentClassName,
        Integer documentVersion,
        List<IndexInfo> indexInfo) {
}
