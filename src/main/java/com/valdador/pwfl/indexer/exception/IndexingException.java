package com.valdador.pwfl.indexer.exception;

/**
 * Indexing documents failed; the cause is the failure of the request.
 */
public class IndexingException extends RuntimeException {

    public IndexingException(String message, Throwable cause) {
        super(message, cause);
    }
}
