package com.valdador.pwfl.archive;

/**
 * Number of documents attached to a process.
 */
public record ProcessDocumentCount(String processId, Long count) {
}
