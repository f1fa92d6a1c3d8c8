/*
 * Checked exception that carries only a message, with no cause and no empty constructor.
 */
package com.valdador.pwfl.indexer.exception;

public class IndexingBatchSizeTooLargeException extends Exception {
    public IndexingBatchSizeTooLargeException(String message) {
        super(message);
    }
}
