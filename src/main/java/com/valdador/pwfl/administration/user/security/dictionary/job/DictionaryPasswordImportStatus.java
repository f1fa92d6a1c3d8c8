package com.valdador.pwfl.administration.user.security.dictionary.job;

/**
 * Lifecycle states an import job can be in.
 */
public enum DictionaryPasswordImportStatus {
    RUNNING,
    FINISHED,
    FAILED
}
