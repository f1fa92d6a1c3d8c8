package com.valdador.pwfl.archive;

/**
 * Number of documents attached to an activity of a process.
 */
public record ActivityDocumentCount(String processId, String activityId, Long count) {
}
