/*
 * Checked exception whose constructor requires both a message and a cause.
 */
package com.valdador.pwfl.indexer.queue.exceptions;

public class ElasticModelConvertException extends Exception {

    public ElasticModelConvertException(String message, Exception cause) {
        super(message, cause);
    }
}
